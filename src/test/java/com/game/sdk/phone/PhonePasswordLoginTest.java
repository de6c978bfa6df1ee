/*
 * Logs in with phone and password on an account the server already holds, reaching the form
 * through the login page's phone-password link. The listener must get that account's uid, and the
 * loginWithPhonePwd request must carry the phone number.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.game.sdk.R;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone + password login, from the login page's phone-password link. */
@RunWith(RobolectricTestRunner.class)
public class PhonePasswordLoginTest extends ServerTest {

    private static final String PHONE = "13900139000";

    @Test
    public void phoneAndPasswordLogIn() throws Exception {
        Player player = new Player(server);
        String uid = player.server.addUser("player139", "secret12", PHONE);
        player.startGame();
        player.login();
        player.tap(R.id.ug_phone_pwd_login);
        // Ticks the agreement box the login page asks for before the form is filled.
        player.agree();
        player.type(R.id.ug_phone_num, PHONE);
        player.type(R.id.ug_login_password, "secret12");
        player.tap(R.id.ug_login_ok);
        waitFor(() -> player.heard.user != null);

        assertEquals(uid, player.heard.user.getUid());
        assertEquals(PHONE, player.server.received("/user/loginWithPhonePwd").get(0).get("phoneNum"));
    }
}
