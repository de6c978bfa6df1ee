/*
 * With the bind switch on, logs in by username and password on an account the server created
 * without a phone. The bind page must appear before the game hears of the login. The player then
 * asks for an SMS code, which carries purpose bind, and submits it. The login completes with the
 * same uid, and the server maps the phone to that uid.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.game.sdk.R;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With g_bind_state on, an account without a phone is asked to bind one right after login. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest extends ServerTest {

    private static final String PHONE = "13600136000";

    @Test
    public void accountWithoutPhoneBindsOne() throws Exception {
        Player player = new Player(server);
        player.server.setSwitch("g_bind_state", 1);
        // Account mode: the login page opens on its username and password panel.
        player.server.setSwitch("g_main_login_ui_type", 3);
        // The null phone is what leaves the account unbound; the returned uid is compared at the
        // end.
        String uid = player.server.addUser("player01", "secret12", null);
        player.startGame();
        player.login();
        player.agree();
        player.type(R.id.ug_login_username, "player01");
        player.type(R.id.ug_login_password, "secret12");
        player.tap(R.id.ug_login_ok);
        waitFor(() -> player.shows(R.id.ug_bind_ok));
        // The login listener must stay empty while the bind page is open.
        assertNull(player.heard.user);

        player.type(R.id.ug_phone_num, PHONE);
        player.tap(R.id.ug_sms_send);
        // The server may issue the code later, so the test waits until it holds one for this phone
        // before typing it.
        waitFor(() -> player.server.lastSmsCode(PHONE) != null);
        player.type(R.id.ug_sms_code, player.server.lastSmsCode(PHONE));
        player.tap(R.id.ug_bind_ok);
        waitFor(() -> player.heard.user != null);

        assertEquals(uid, player.heard.user.getUid());
        assertEquals(uid, player.server.uidOf(PHONE));
        assertEquals("bind", player.server.received("/user/smsCode").get(0).get("purpose"));
    }
}
