/*
 * Walks the login dialog from the phone-login page to the username page and back, then tests the
 * username page's checks against the test server. An empty username is refused with a toast before
 * any request is sent. A wrong password makes one /user/login call and leaves the Login callback
 * undone, and the right password completes it. After the login the test checks the encrypted
 * account record, the login notice dialog and the floating icon in the window manager.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** XPlatform.login opens the login dialog; its username page logs in through /user/login. */
@RunWith(RobolectricTestRunner.class)
public class UsernameLoginTest extends ServerTest {

    @Test
    public void dialogRefusesEmptyAndWrongInputThenLogsIn() throws Exception {
        Activity game = LoginFlow.init();
        // The account must exist on the server before the dialog submits, because /user/login is
        // answered from it.
        String uid = server.addUser("player01", "secret1", null);
        server.setNotice(2, "欢迎", "登录公告");
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        // The dialog opens on the phone page, and ug_password_login switches to the username page
        // (LoginFragment).
        LoginFlow.click(LoginFlow.page(PhoneLoginFragment.class), R.id.ug_password_login);
        // Its phone-login link leads back to the phone page.
        LoginFlow.click(LoginFlow.page(LoginFragment.class), R.id.ug_login_with_phone);
        // The page is looked up only after this second switch, so the test types into the username
        // page that is showing now.
        LoginFlow.click(LoginFlow.page(PhoneLoginFragment.class), R.id.ug_password_login);
        View page = LoginFlow.page(LoginFragment.class);

        // Both fields are empty. Later there is exactly one /user/login call, which shows this
        // submit sent no request.
        LoginFlow.click(page, R.id.ug_login_ok);
        assertEquals(game.getString(R.string.ug_username_empty), ShadowToast.getTextOfLatestToast());
        LoginFlow.type(page, R.id.ug_login_username, "player01");
        LoginFlow.type(page, R.id.ug_login_password, "wrong12");
        LoginFlow.click(page, R.id.ug_login_ok);
        // The error toast comes after the server answers, so the test polls instead of asserting
        // at once.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.done());
        assertEquals(1, server.received("/user/login").size());

        // Only the password is retyped; the username typed earlier stays in its field.
        LoginFlow.type(page, R.id.ug_login_password, "secret1");
        LoginFlow.click(page, R.id.ug_login_ok);
        waitFor(login::done);
        assertEquals(uid, login.user.getUid());
        assertNull(login.failure);
        // Saved encrypted: the prefs hold no plain name, SecureStore reads it back.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("xsdk_secure_store", 0)
                .getAll().toString().contains("player01"));
        // The stored account is JSON that holds the uid the server gave the new user.
        assertTrue(SecureStore.getString(game, "ug.store.account.v1").contains("\"uid\":\"" + uid + "\""));
        // The float icon and the login notice (posType 2) follow.
        waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.ug_notice_title);
            return title != null && "欢迎".contentEquals(title.getText());
        });
        // Index 1 is the second /user/message request, and it asks for the login-position notice.
        assertEquals("2", server.received("/user/message").get(1).get("posType"));
        boolean icon = false;
        // The icon lives in a window added through the window manager, not in the activity's
        // views, so each added view is searched.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            icon |= v.findViewById(R.id.ug_sdk_floating_icon) != null;
        }
        assertTrue(icon);
    }
}
