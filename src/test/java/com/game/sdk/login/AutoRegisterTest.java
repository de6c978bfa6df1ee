/*
 * Opens the login dialog on its phone page and presses guest register. With the protocol box
 * unchecked, only a toast appears and no request goes out. Once it is checked, register shows a
 * tip page with a generated name and password, and closing that page completes the login as that
 * account.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.fragments.AutoRegisterTipFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Guest register on the login dialog: /user/autoRegister, a page with the new account, then login. */
@RunWith(RobolectricTestRunner.class)
public class AutoRegisterTest extends ServerTest {

    @Test
    public void guestRegisterShowsAccountThenLogsIn() throws Exception {
        Activity game = LoginFlow.init();
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        View phonePage = LoginFlow.page(PhoneLoginFragment.class);
        LoginFlow.click(phonePage, R.id.ug_auto_register);
        assertEquals(game.getString(R.string.ug_protocol_toast), ShadowToast.getTextOfLatestToast());
        // No request means the protocol check stops guest register before any call to the server.
        assertEquals(0, server.received("/user/autoRegister").size());

        LoginFlow.click(phonePage, R.id.ug_protocol_check);
        LoginFlow.click(phonePage, R.id.ug_auto_register);
        View tip = LoginFlow.page(AutoRegisterTipFragment.class);
        String name = ((TextView) tip.findViewById(R.id.ug_username)).getText().toString();
        String password = ((TextView) tip.findViewById(R.id.ug_password)).getText().toString();
        // While the tip page is up, the listener has heard nothing yet; the result comes only
        // after the page is closed.
        assertFalse(login.done());
        assertFalse(password.isEmpty());

        LoginFlow.click(tip, R.id.ug_close);
        waitFor(login::done);
        // server.uidOf maps the name shown on the tip page to the uid the server created, which
        // ties the shown account to the logged-in user.
        assertEquals(server.uidOf(name), login.user.getUid());
        // The generated password shown to the player is the one the user object carries.
        assertEquals(password, login.user.getPassword());
    }
}
