/*
 * Follows forgot-password from the phone-password page. The other-ways page fills its three
 * contact fields from the values given to setKefu, and back leads to the phone way. A reset with
 * the server's SMS code and a new password returns to the phone-password panel. There the new
 * password logs in to the account addUser created, and the only SMS code request carries purpose
 * reset.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.game.sdk.R;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Find password from the phone-password page: the help page shows the server's contacts, the
 * phone way resets the password with an SMS code, and the new password then logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest extends ServerTest {

    private static final String PHONE = "13500135000";

    @Test
    public void resetPasswordThenLogIn() throws Exception {
        Player player = new Player(server);
        // The account starts with oldpass1 and this phone, so the reset can find it by number.
        String uid = player.server.addUser("player135", "oldpass1", PHONE);
        player.server.setKefu("10001000", "game_help", "400-123-4567");
        player.startGame();
        player.login();
        player.tap(R.id.ug_phone_pwd_login);
        player.tap(R.id.ug_login_forget_password);

        player.tap(R.id.ug_find_by_other);
        // The contacts can arrive after the page opens, so the test waits for the first field
        // before reading the other two.
        waitFor(() -> "10001000".equals(player.text(R.id.ug_help_qq)));
        assertEquals("game_help", player.text(R.id.ug_help_wx));
        assertEquals("400-123-4567", player.text(R.id.ug_help_phone));
        player.tap(R.id.ug_btn_back);

        player.tap(R.id.ug_find_by_phone);
        player.type(R.id.ug_phone_num, PHONE);
        player.tap(R.id.ug_phone_ok);
        waitFor(() -> player.shows(R.id.ug_reset_ok));
        player.type(R.id.ug_sms_code, player.server.lastSmsCode(PHONE));
        player.type(R.id.ug_new_password, "newpass2");
        player.tap(R.id.ug_reset_ok);
        // Seeing the SMS-code login link shows the reset has returned to the phone-password login
        // panel.
        waitFor(() -> player.shows(R.id.ug_login_with_sms_code));

        // Ticks the agreement box on this login panel before typing the number and new password.
        player.agree();
        player.type(R.id.ug_phone_num, PHONE);
        player.type(R.id.ug_login_password, "newpass2");
        player.tap(R.id.ug_login_ok);
        waitFor(() -> player.heard.user != null);
        assertEquals(uid, player.heard.user.getUid());
        assertEquals("reset", player.server.received("/user/smsCode").get(0).get("purpose"));
    }
}
