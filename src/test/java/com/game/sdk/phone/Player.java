package com.game.sdk.phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.R;
import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UUser;
import com.game.sdk.login.BaseDialog;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.login.ILoginListener;
import com.xxx.sdk.GamePrivacyActivity;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A player at the game: agrees at the launcher, lets the game activity call XPlatform.init and
 * login, then reads, types into and taps the SDK's pages by view id. The server stand-in answers
 * every request and stands in for the phone that receives the SMS codes.
 */
final class Player {

    final StubServer server;
    ActivityController<? extends Activity> game;
    UUser user;
    final List<Integer> logouts = new ArrayList<>();
    int exits;

    Player() throws Exception {
        server = StubServer.start();
    }

    Activity activity() {
        return game.get();
    }

    /** Consent at the launcher; the game activity it opens calls XPlatform.init. */
    void startGame() throws Exception {
        AndroidKeyStoreStandIn.install();
        final GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup();
        XPlatform sdk = XPlatform.getInstance();
        sdk.setLogoutListener(logouts::add);
        sdk.setExitHandler(() -> {
            exits++;
            return true;
        });
        final boolean[] inited = new boolean[1];
        GlobalConfig config = GlobalConfig.getInstance();
        sdk.init(activity(), new UInitParams(config.getLocalConfig("ug.app.id"), config.getLocalConfig("ug.app.key"),
                UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                inited[0] = true;
            }

            public void onInitFailed(int code, String msg) {
                throw new AssertionError("init failed " + code + " " + msg);
            }
        });
        waitFor(() -> inited[0]);
    }

    void login() {
        XPlatform.getInstance().login(activity(), new ILoginListener() {
            public void onLoginSuccess(UUser u) {
                user = u;
            }

            public void onLoginFailed(int code, String msg) {
                throw new AssertionError("login failed " + code + " " + msg);
            }
        });
        idle();
    }

    /** The page on top of the newest SDK dialog (login, find password, real name). */
    View page() {
        View page = pageOrNull();
        assertNotNull("no SDK page is showing", page);
        return page;
    }

    private View pageOrNull() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof BaseDialog && shown.get(i).isShowing()) {
                List<Fragment> pages = ((BaseDialog) shown.get(i)).getSupportFragmentManager().getFragments();
                for (int j = pages.size() - 1; j >= 0; j--) {
                    if (pages.get(j).getView() != null && !pages.get(j).isHidden()) {
                        return pages.get(j).getView();
                    }
                }
            }
        }
        return null;
    }

    boolean shows(int id) {
        View page = pageOrNull();
        View v = page == null ? null : page.findViewById(id);
        return v != null && v.isShown();
    }

    <T extends View> T view(int id) {
        T v = page().findViewById(id);
        assertNotNull("no view " + name(id), v);
        return v;
    }

    private static String name(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Taps the view as a player can: only when it is on screen. */
    void tap(int id) {
        assertTrue("not on screen: " + name(id), view(id).isShown());
        view(id).performClick();
        idle();
    }

    /** Ticks the page's agreement box, which every login page asks for first. */
    void agree() {
        CheckBox box = view(R.id.ug_protocol_check);
        if (!box.isChecked()) {
            box.performClick();
        }
    }

    /** The newest tip dialog (real name, age limit), or null. */
    Dialog tip() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.ug_rn_ok) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Reads the newest tip dialog, taps its button and returns "message|button". */
    String confirmTip() {
        Dialog tip = tip();
        assertNotNull("no tip showing", tip);
        TextView button = tip.findViewById(R.id.ug_rn_ok);
        String seen = ((TextView) tip.findViewById(R.id.ug_rn_tip_content)).getText() + "|" + button.getText();
        button.performClick();
        idle();
        return seen;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    void stop() {
        server.stop();
        StoreUtils.removeKey(RuntimeEnvironment.getApplication(), AgreementHelper.KEY_CONSENT);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 60_000);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
