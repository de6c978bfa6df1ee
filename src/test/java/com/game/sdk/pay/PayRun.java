package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.pay.IPayListener;
import com.game.sdk.ui.activities.PayActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
        Activity game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
        user = SdkInitTest.login(game);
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
}
