package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.idle;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.XPlatform;
import com.game.sdk.login.BaseDialog;
import com.game.sdk.server.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player at the game: agrees at the launcher, lets the game activity call XPlatform.init and
 * login, then reads, types into and taps the SDK's pages by view id. The server stand-in answers
 * every request and stands in for the phone that receives the SMS codes.
 */
final class Player {

    final StubServer server;
    ActivityController<? extends Activity> game;
    /** What the login listener of the last login() heard. */
    Login heard = new Login();
    final List<Integer> logouts = new ArrayList<>();
    int exits;

    Player(StubServer server) {
        this.server = server;
    }

    Activity activity() {
        return game.get();
    }

    /** Consent at the launcher; the game activity it opens calls XPlatform.init. */
    void startGame() throws Exception {
        AndroidKeyStoreStandIn.install();
        game = SdkInitTest.startGame();
        XPlatform sdk = XPlatform.getInstance();
        sdk.setLogoutListener(logouts::add);
        sdk.setExitHandler(() -> {
            exits++;
            return true;
        });
        assertEquals("success", SdkInitTest.init(activity()));
    }

    void login() {
        heard = new Login();
        XPlatform.getInstance().login(activity(), heard);
        idle();
    }

    /** Logs in on the login page by phone: the number, then the code the server sent to it. */
    void phoneLogin(String phone) throws Exception {
        login();
        agree();
        type(R.id.ug_phone_num, phone);
        tap(R.id.ug_login_ok);
        waitFor(() -> shows(R.id.ug_sms_ok));
        type(R.id.ug_sms_code, server.lastSmsCode(phone));
        tap(R.id.ug_sms_ok);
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
}
