/*
 * Drives the password-login page for two accounts the fake server has marked for removal. The
 * account being processed is refused with a toast and returns to the phone page. The account in
 * its 7-day cooling-off opens a RemovalConfirmDialog whose text carries the days left. Declining
 * closes the dialog and returns to the phone page with the game's login still pending. Revoking
 * calls /user/revokeRemovalAndLogin once and completes the login as that account.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.fragments.LoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An account in its removal cooling-off (16) asks to revoke; one being removed (17) is refused. */
@RunWith(RobolectricTestRunner.class)
public class RemovalRevokeTest extends ServerTest {

    /**
     * Starts from the phone login page each time, so the dialog must be back on that page before
     * each call.
     */
    private void loginOnPage(String username, String password) throws Exception {
        LoginFlow.click(LoginFlow.page(PhoneLoginFragment.class), R.id.ug_password_login);
        android.view.View page = LoginFlow.page(LoginFragment.class);
        LoginFlow.type(page, R.id.ug_login_username, username);
        LoginFlow.type(page, R.id.ug_login_password, password);
        LoginFlow.click(page, R.id.ug_login_ok);
    }

    /**
     * Waits until the newest dialog is a showing RemovalConfirmDialog, since it only appears after
     * the server's reply.
     */
    private Dialog removalDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemovalConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void revokeLogsInDeclineAndProcessingReturnToLoginPage() throws Exception {
        Activity game = LoginFlow.init();
        String uid = server.addUser("leaving1", "secret1", null);
        server.markRemovalPending(uid, 7);
        server.markRemovalProcessing(server.addUser("leaving2", "secret2", null));
        Login login = new Login();
        XPlatform.getInstance().login(game, login);

        loginOnPage("leaving2", "secret2");
        waitFor(() -> "账号注销处理中".equals(ShadowToast.getTextOfLatestToast()));
        // Its wait succeeds only once the phone page is shown and resumed again.
        LoginFlow.page(PhoneLoginFragment.class);

        loginOnPage("leaving1", "secret1");
        Dialog dialog = removalDialog();
        // The 7 comes from markRemovalPending above.
        assertTrue(((TextView) dialog.findViewById(R.id.ug_removal_confirm_content)).getText().toString().contains("申请注销，将于7天后完成注销"));
        LoginFlow.click(dialog.getWindow().getDecorView(), R.id.ug_removal_confirm_decline);
        assertFalse(dialog.isShowing());
        LoginFlow.page(PhoneLoginFragment.class);
        assertFalse(login.done());

        loginOnPage("leaving1", "secret1");
        LoginFlow.click(removalDialog().getWindow().getDecorView(), R.id.ug_removal_confirm_revoke);
        waitFor(login::done);
        assertEquals(uid, login.user.getUid());
        // Exactly one revoke request: the declined attempt sent none.
        assertEquals(1, server.received("/user/revokeRemovalAndLogin").size());
    }
}
