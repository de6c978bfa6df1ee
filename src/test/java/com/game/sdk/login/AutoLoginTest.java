/*
 * Saves player01's account, then calls login, which shows AutoLoginDialog with that name. The
 * dialog's countdown does not run while the game is paused, and it logs in once enough foreground
 * time has passed. A logout then makes the account ineligible for auto-login, so the next login
 * opens the quick login page. Logging in there sends a second /user/autoLogin and makes the
 * account eligible again.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.fragments.QuickLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * With an account an earlier run saved, XPlatform.login shows the auto-login dialog, which logs in
 * with its token after its countdown. A logout suppresses that; the quick login page logs in then.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest extends ServerTest {

    @Test
    public void autoLoginAfterCountdownAndQuickLoginAfterLogout() throws Exception {
        AndroidKeyStoreStandIn.install();
        ActivityController<? extends Activity> controller = SdkInitTest.startGame();
        Activity game = controller.get();
        assertEquals("success", SdkInitTest.init(game));
        String uid = server.addUser("player01", "secret1", null);
        LoginFlow.earlierRunLogin(game, "player01", "secret1");
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        // Idling lets the login call post its dialog before the test reads the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog auto = ShadowDialog.getLatestDialog();
        assertTrue(auto instanceof AutoLoginDialog);
        assertEquals("player01", ((TextView) auto.findViewById(R.id.ug_auto_login_username)).getText().toString());
        // The countdown stands still while the game is in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        controller.start().resume();
        // 1500 ms before pausing plus 400 ms after resuming gives 1900 ms of foreground time, and
        // the dialog is still up. The 5000 ms in the background did not count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(auto.isShowing());
        // The next 100 ms brings foreground time to 2000 ms and the dialog closes, so the
        // countdown ends after more than 1900 ms and no later than 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(auto.isShowing());
        // The login answer arrives from the network on another thread, so the test waits for the
        // listener rather than idling once.
        waitFor(login::done);
        assertEquals(uid, login.user.getUid());

        XPlatform.getInstance().logout(game);
        shadowOf(Looper.getMainLooper()).idle();
        AccountStore.Account account = AccountStore.getInstance().getLatestAccount();
        // After logout the account is no longer eligible, which is why the next login opens the
        // quick login page instead of the countdown dialog.
        assertFalse(AutoLoginPrefs.isAutoLoginEligible(account));
        Login again = new Login();
        XPlatform.getInstance().login(game, again);
        View quick = LoginFlow.page(QuickLoginFragment.class);
        assertEquals("player01", ((TextView) quick.findViewById(R.id.ug_selected_account)).getText().toString());
        LoginFlow.click(quick, R.id.ug_login_ok);
        waitFor(again::done);
        assertEquals(uid, again.user.getUid());
        // Two requests: one from the countdown's login and one from the quick page's OK, so both
        // token logins go through /user/autoLogin.
        assertEquals(2, server.received("/user/autoLogin").size());
        // The successful login from the quick page makes the account eligible again.
        assertTrue(AutoLoginPrefs.isAutoLoginEligible(AccountStore.getInstance().getLatestAccount()));
    }
}
