/*
 * Walks a player from the phone page through the password-login and register links to the register
 * page, and tries three names. "1player" is refused on the page before any request. "taken01" is
 * refused by the server, its message is shown as a toast, and the login stays pending. "newbie01"
 * completes the game's login as a new account, which AccountStore then holds as the latest.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.fragments.LoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;
import com.game.sdk.ui.activities.fragments.UserRegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login dialog's register page: /user/registerWithName, then the game hears the new user. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTest {

    @Test
    public void registerRefusesBadNamesThenLogsInNewUser() throws Exception {
        Activity game = LoginFlow.init();
        server.addUser("taken01", "secret1", null);
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        LoginFlow.click(LoginFlow.page(PhoneLoginFragment.class), R.id.ug_password_login);
        LoginFlow.click(LoginFlow.page(LoginFragment.class), R.id.ug_login_register);
        View page = LoginFlow.page(UserRegisterFragment.class);
        // Ticked once; it stays ticked for all three attempts below.
        LoginFlow.click(page, R.id.ug_protocol_check);

        LoginFlow.type(page, R.id.ug_register_username, "1player");
        LoginFlow.type(page, R.id.ug_register_password, "secret2");
        LoginFlow.click(page, R.id.ug_register_ok);
        // A name starting with a digit gets the prefix error toast, and no request reaches the
        // server.
        assertEquals(game.getString(R.string.ug_username_prefix_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received("/user/registerWithName").size());
        LoginFlow.type(page, R.id.ug_register_username, "taken01");
        LoginFlow.click(page, R.id.ug_register_ok);
        // The server's refusal text is shown as the toast, and the login callback stays silent so
        // the player can try again.
        waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.done());

        LoginFlow.type(page, R.id.ug_register_username, "newbie01");
        LoginFlow.click(page, R.id.ug_register_ok);
        waitFor(login::done);
        assertEquals(server.uidOf("newbie01"), login.user.getUid());
        // The returned user carries the new-account flag.
        assertEquals(true, login.user.isNewAccount());
        assertEquals("newbie01", AccountStore.getInstance().getLatestAccount().getName());
    }
}
