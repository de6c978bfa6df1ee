package com.game.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.login.ILoginListener;
import com.game.sdk.service.pay.IPayListener;
import com.game.sdk.ui.activities.PayActivity;
import com.xxx.sdk.GamePrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The game's start for the pay tests: consent at the launcher, XPlatform.init from the game
 * activity, then XPlatform.login, which signs in without UI when the server's g_login_type is
 * silent. Also the order a game passes to XPlatform.pay and a listener that records its answer.
 */
final class PayRun implements IPayListener {

    String result;
    UUser user;

    /** Starts the game and logs in; the server's switches must be set before. */
    Activity start(StubServer server) throws Exception {
        server.setSwitch("g_login_type", "silent");
        final GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        }
        waitFor(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                result = "init";
            }

            public void onInitFailed(int code, String msg) {
                result = "init failed " + code;
            }
        });
        waitFor(() -> result != null);
        assertEquals("init", result);
        XPlatform.getInstance().login(game, new ILoginListener() {
            public void onLoginSuccess(UUser u) {
                user = u;
            }

            public void onLoginFailed(int code, String msg) {
                result = "login failed " + code;
            }
        });
        waitFor(() -> user != null || !"init".equals(result));
        result = null;
        return game;
    }

    /** A game's order; a null price is left unset. */
    static UOrder order(Integer price, String productID) {
        UOrder order = new UOrder();
        if (price != null) {
            order.setPrice(price);
        }
        order.setProductID(productID);
        order.setProductName("60 钻石");
        order.setCpOrderID("cp-1");
        order.setServerID("s1");
        order.setServerName("一区");
        order.setRoleID("r1");
        order.setRoleName("勇者");
        order.setRoleLevel("10");
        return order;
    }

    /** Puts a WeChat app on the device (its signing key is not WeChat's). */
    static void installWeChat(Activity game) {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(game.getPackageManager()).installPackage(weChat);
    }

    /** Calls XPlatform.pay and returns the pay page once it lists the server's methods. */
    PayActivity openPayPage(Activity game, UOrder order) throws Exception {
        result = null;
        XPlatform.getInstance().pay(game, order, this);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        PayActivity page = next(game, PayActivity.class);
        TextView method = page.findViewById(R.id.ug_pay_curr_method);
        waitFor(() -> method.getText().length() > 0);
        return page;
    }

    /** Picks a method from the pay page's method list. */
    static void pick(PayActivity page, int index) throws Exception {
        page.findViewById(R.id.ug_pay_method_switch).performClick();
        waitFor(() -> page.getFragmentManager().findFragmentByTag("PayListDialog") != null);
        ListView list = ((DialogFragment) page.getFragmentManager().findFragmentByTag("PayListDialog"))
                .getView().findViewById(R.id.ug_pay_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(index);
    }

    /** Taps pay and waits until the order is created and its pay route started. */
    static void confirm(PayActivity page) throws Exception {
        page.findViewById(R.id.ug_pay_ok).performClick();
        waitFor(() -> !latestDialog().isShowing());
    }

    /** The next activity the given one started, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public void onPaySuccess(UOrder order) {
        result = "success " + order.getProductID();
    }

    public void onPayFailed(UOrder order, String msg) {
        result = "failed " + msg;
    }

    public void onPayCanceled(UOrder order) {
        result = "canceled " + order.getProductID();
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
