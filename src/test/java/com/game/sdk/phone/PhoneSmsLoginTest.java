/*
 * Logs in with a phone number the server has no account for. The number alone on the login panel
 * asks for an SMS code with purpose login, and the code page submits it. The user the listener
 * gets must carry the uid the server now maps to that phone and that uid's token. Exactly one
 * loginWithPhone request is expected.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.game.sdk.R;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone + SMS code login: the phone panel asks for a code, the code page logs in (and registers). */
@RunWith(RobolectricTestRunner.class)
public class PhoneSmsLoginTest extends ServerTest {

    private static final String PHONE = "13800138000";

    @Test
    public void codeFromThePhoneLogsIn() throws Exception {
        Player player = new Player(server);
        player.startGame();
        player.login();
        player.agree();
        player.type(R.id.ug_phone_num, PHONE);
        player.tap(R.id.ug_login_ok);
        waitFor(() -> player.shows(R.id.ug_sms_ok));
        // Right after a code is sent, the resend button must be disabled.
        assertFalse(player.view(R.id.ug_sms_phone_resend).isEnabled());
        player.type(R.id.ug_sms_code, player.server.lastSmsCode(PHONE));
        player.tap(R.id.ug_sms_ok);
        waitFor(() -> player.heard.user != null);

        assertEquals(player.server.uidOf(PHONE), player.heard.user.getUid());
        assertEquals(player.server.token(player.heard.user.getUid()), player.heard.user.getToken());
        assertEquals("login", player.server.received("/user/smsCode").get(0).get("purpose"));
        assertEquals(1, player.server.received("/user/loginWithPhone").size());
    }
}
