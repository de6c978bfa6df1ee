/*
 * With the real-name switch on, a new phone account must pass the real-name page before the login
 * listener hears of it. A 17-character id number is refused on the page with a toast and no verify
 * request. The 18-character number is sent in the idCardVerify request. The user then gets the
 * server's uid for the phone and the age the server stored.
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

/**
 * With real-name on (g_idc_state), a new phone account fills in the real-name page before it
 * enters the game; a malformed id number is refused on the page itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest extends ServerTest {

    private static final String PHONE = "13400134000";

    @Test
    public void newAccountVerifiesItsName() throws Exception {
        Player player = new Player(server);
        player.server.setSwitch("g_idc_state", 1);
        player.startGame();
        player.phoneLogin(PHONE);
        waitFor(() -> player.shows(R.id.ug_real_name_ok));

        player.type(R.id.ug_real_name, "张三");
        // This number is 17 characters, one short of the 18-character number that passes below.
        player.type(R.id.ug_real_name_card, "11010519900307123");
        player.tap(R.id.ug_real_name_ok);
        assertEquals(Player.string(R.string.ug_input_real_card), player.toast());
        assertEquals(0, player.server.received("/user/idCardVerify").size());
        assertNull(player.heard.user);

        // Only the id is retyped; the name stays in its field.
        player.type(R.id.ug_real_name_card, "110105199003071234");
        player.tap(R.id.ug_real_name_ok);
        waitFor(() -> player.heard.user != null);
        assertEquals(player.server.uidOf(PHONE), player.heard.user.getUid());
        assertEquals(player.heard.user.getAge(), player.server.age(player.heard.user.getUid()));
        assertEquals("110105199003071234", player.server.received("/user/idCardVerify").get(0).get("idCard"));
    }
}
