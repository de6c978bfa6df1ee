package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.SdkInitTest;
import com.game.sdk.data.UUser;

import org.robolectric.shadows.ShadowDialog;

/**
 * The game's start (SdkInitTest's launcher and XPlatform.init, saved accounts sealed with the
 * AndroidKeyStore stand-in) and the login dialog's pages as a player uses them.
 */
final class LoginFlow {

    static Activity init() throws Exception {
        AndroidKeyStoreStandIn.install();
        Activity game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
        return game;
    }

    /** The game's start up to a player signed in without a screen (g_login_type "silent"). */
    static Activity loggedIn() throws Exception {
        Activity game = init();
        SdkInitTest.login(game);
        return game;
    }

    /** What an earlier run of the game left: a username login whose account AccountStore saved. */
    static UUser earlierRunLogin(Activity game, String username, String password) throws Exception {
        final UUser[] user = new UUser[1];
        AccountApi.loginWithUsername(username, password, DeviceIdUtils.getDeviceId(game), new ResultCallback<UUser>() {
            public void onSuccess(UUser u) {
                user[0] = u;
            }

            public void onFailure(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> user[0] != null);
        AccountStore.getInstance().saveAccount(user[0]);
        return user[0];
    }

    /** The view of the page (fragment) of that class in the shown login dialog, once it is up. */
    static View page(Class<? extends Fragment> pageClass) throws Exception {
        waitFor(() -> pageView(pageClass) != null);
        return pageView(pageClass);
    }

    private static View pageView(Class<? extends Fragment> pageClass) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BaseDialog && dialog.isShowing()) {
                Fragment page = ((BaseDialog) dialog).getSupportFragmentManager()
                        .findFragmentByTag(pageClass.getCanonicalName());
                if (page != null && page.isResumed() && !page.isHidden()) {
                    return page.getView();
                }
            }
        }
        return null;
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    static void click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
