/*
 * Drives XsdkUnityBridge's static calls against the server, starting each test from a fresh
 * process and the first launch's consent. Replies go to Unity as messages collected in
 * UnityPlayer.sentMessages. next() drains those messages into a queue of parsed events and hands
 * them out one at a time, in order, checking each event's name. The tests cover a full silent
 * session, a later start that logs in with the saved token, and a minor shut out by the play-time
 * rules.
 */
package com.ralriren.xsdk.unity;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.ServerTest;
import com.unity3d.player.EfzUnityPlayerActivity;
import com.unity3d.player.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The bridge calls that reach the server stand-in, from the first launch's consent on. */
@RunWith(RobolectricTestRunner.class)
public class XsdkUnityBridgeServerTest extends ServerTest {

    /**
     * Events parsed but not yet handed out; one next() call may move several messages in, and
     * later calls take them from here in arrival order.
     */
    private final List<JSONObject> events = new ArrayList<>();

    /**
     * Runs both before and after each test, so each test starts from the state freshProcess gives
     * and leaves none behind; the keystore install is repeated after every reset.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        UnityGame.freshProcess();
        AndroidKeyStoreStandIn.install();
    }

    /** First launch: the player agrees on the consent dialog and the launcher opens the game. */
    private EfzUnityPlayerActivity firstLaunch() throws Exception {
        return (EfzUnityPlayerActivity) SdkInitTest.startGame().get();
    }

    /** Waits (network answers come on other threads) for the next message to XsdkCallback.OnNativeEvent. */
    private JSONObject next(String event) throws Exception {
        // The wait ends as soon as either list holds something, so an event already buffered by an
        // earlier drain is returned without waiting.
        waitFor(() -> !UnityPlayer.sentMessages.isEmpty() || !events.isEmpty());
        while (!UnityPlayer.sentMessages.isEmpty()) {
            String[] m = UnityPlayer.sentMessages.remove(0);
            assertEquals("XsdkCallback", m[0]);
            assertEquals("OnNativeEvent", m[1]);
            events.add(new JSONObject(m[2]));
        }
        JSONObject e = events.remove(0);
        // Events must come in exactly the expected order; an unexpected one fails with its full
        // JSON as the message.
        assertEquals(e.toString(), event, e.getString("event"));
        return e;
    }

    private static void assertOk(JSONObject e) throws Exception {
        assertTrue(e.toString(), e.getBoolean("ok"));
        assertEquals(e.toString(), 0, e.getInt("code"));
    }

    @Test
    public void initThenSilentLoginThenRoleAndLogout() throws Exception {
        server.setSwitch("g_login_type", "silent");
        firstLaunch();
        XsdkUnityBridge.init();
        JSONObject init = next("init");
        assertOk(init);
        assertEquals("0", init.getJSONObject("data").getString("channelId"));

        XsdkUnityBridge.login();
        JSONObject login = next("login");
        assertOk(login);
        JSONObject user = login.getJSONObject("data");
        assertEquals(server.token(user.getString("userId")), user.getString("token"));
        // The first silent login creates the account; the saved-token test expects newAccount
        // false when the same account is reused.
        assertTrue(user.getBoolean("newAccount"));

        XsdkUnityBridge.submitRole("{\"type\":1,\"serverId\":\"s1\",\"serverName\":\"一区\",\"roleId\":\"r1\","
                + "\"roleName\":\"勇者\",\"roleLevel\":\"1\"}");
        assertOk(next("submitRole"));
        assertEquals("r1", server.received("/user/role/upload").get(0).get("roleID"));

        XsdkUnityBridge.showUserCenter();
        assertEquals("opened", next("userCenter").getJSONObject("data").getString("state"));
        XsdkUnityBridge.logout();
        // Logout first closes the user centre, so a userCenter event with reason logout comes
        // before the logout event itself.
        assertEquals("logout", next("userCenter").getJSONObject("data").getString("reason"));
        JSONObject logout = next("logout");
        assertOk(logout);
        assertEquals("game", logout.getJSONObject("data").getString("reason"));
        XsdkUnityBridge.submitRole("{\"type\":2,\"serverId\":\"s1\",\"roleId\":\"r1\"}");
        // After logout, a role submission answers with code 7, the same code XsdkUnityBridgeTest
        // gets before any login.
        assertEquals(7, next("submitRole").getInt("code"));
    }

    @Test
    public void savedTokenLogsInOnTheNextStart() throws Exception {
        server.setSwitch("g_login_type", "silent");
        firstLaunch();
        XsdkUnityBridge.init();
        assertOk(next("init"));
        XsdkUnityBridge.login();
        String userId = next("login").getJSONObject("data").getString("userId");

        UnityGame.freshProcess(); // the player quits; the launcher goes straight to the game next time
        UnityGame.fromLauncher().setup();
        XsdkUnityBridge.init();
        assertOk(next("init"));
        XsdkUnityBridge.loginWithSavedToken();
        JSONObject login = next("login");
        assertOk(login);
        assertEquals(userId, login.getJSONObject("data").getString("userId"));
        assertFalse(login.getJSONObject("data").getBoolean("newAccount"));
        // Exactly one autoLogin request shows that the second start used the saved token, and the
        // same userId comes back.
        assertEquals(1, server.received("/user/autoLogin").size());
    }

    @Test
    public void minorOutsidePlayTimeIsExitedAfterTheLimitNotice() throws Exception {
        server.setSwitch("g_login_type", "silent");
        server.setSwitch("g_idc_state", 1); // anti-addiction on, real-name step off
        server.setSwitch("g_idc_login", 0);
        server.setNow(1797213600000L); // Monday 2026-12-14 10:00 in China: no play time for minors
        firstLaunch();
        XsdkUnityBridge.init();
        assertOk(next("init"));
        XsdkUnityBridge.login();
        // The notice appears only after network answers come back on other threads, so the wait
        // checks for a showing dialog that has the OK button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ug_rn_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ug_rn_ok).performClick();
        // Confirming the notice gives a logout with reason ageLimit, then an exit with the same
        // reason, and no further message, as the last assertion checks.
        assertEquals("ageLimit", next("logout").getJSONObject("data").getString("reason"));
        JSONObject exit = next("exit");
        assertOk(exit);
        assertEquals("ageLimit", exit.getJSONObject("data").getString("reason"));
        assertTrue(events.isEmpty() && UnityPlayer.sentMessages.isEmpty());
    }
}
