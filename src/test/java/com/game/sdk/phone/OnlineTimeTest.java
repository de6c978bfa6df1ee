/*
 * Turns online reporting on with a one-minute interval, logs in by phone and password, and follows
 * the session through the server's records. The records must show a start request carrying the
 * uid, an update carrying the session id the user got, and a stop with the same id after
 * XPlatform.logout. The logout listener then hears code 1.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With online reporting on (every 1 minute), a login opens an online session, the session is
 * updated once the minute has passed, and logout stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTimeTest extends ServerTest {

    private static final String PHONE = "13200132000";

    @Test
    public void sessionStartsUpdatesAndStops() throws Exception {
        Player player = new Player(server);
        player.server.setSwitch("g_online_report_state", 1);
        // The assertion below expects the first update only after more than 55 seconds, so this
        // interval is read as one minute.
        player.server.setSwitch("g_online_report_interval", 1);
        String uid = player.server.addUser("player132", "secret12", PHONE);
        player.startGame();
        player.login();
        player.tap(R.id.ug_phone_pwd_login);
        player.agree();
        player.type(R.id.ug_phone_num, PHONE);
        player.type(R.id.ug_login_password, "secret12");
        player.tap(R.id.ug_login_ok);
        waitFor(() -> player.heard.user != null);
        // The online info is checked apart from the login, so the test waits for it before reading
        // its session id.
        waitFor(() -> player.heard.user.getOnlineInfo() != null);
        // Taken once the session exists, so the elapsed time below runs from the session start to
        // the first update.
        long started = System.currentTimeMillis();
        String session = player.heard.user.getOnlineInfo().getSessionId();
        assertEquals(uid, player.server.received("/user/online/start").get(0).get("uid"));

        // Allows up to two minutes, since the first update must come only after about one interval
        // has passed.
        waitFor(() -> !player.server.received("/user/online/update").isEmpty(), 120_000);
        assertTrue(System.currentTimeMillis() - started > 55_000);
        assertEquals(session, player.server.received("/user/online/update").get(0).get("sessionID"));

        XPlatform.getInstance().logout(player.activity());
        waitFor(() -> !player.server.received("/user/online/stop").isEmpty());
        assertEquals(session, player.server.received("/user/online/stop").get(0).get("sessionID"));
        assertEquals("[1]", player.logouts.toString());
    }
}
