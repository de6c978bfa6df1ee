/*
 * Calls XsdkUnityBridge with no server behind it and checks the codes the bridge gives on its own.
 * It covers calls before a Unity activity exists, calls before init or login, and role JSON that
 * does not parse. events() idles the main looper, then parses and clears every message sent to
 * Unity, so each check sees only what the last call produced.
 */
package com.ralriren.xsdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** XsdkUnityBridge's static calls as a Unity script makes them, from the game activity the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class XsdkUnityBridgeTest {
    @Before
    @After
    public void freshProcess() throws Exception {
        UnityGame.freshProcess();
    }

    /** Messages sent to XsdkCallback.OnNativeEvent, parsed; anything else fails the test. */
    private static List<JSONObject> events() throws Exception {
        // Idling first runs anything the bridge posted to the main thread, before the messages are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            assertEquals("XsdkCallback", m[0]);
            assertEquals("OnNativeEvent", m[1]);
            events.add(new JSONObject(m[2]));
        }
        UnityPlayer.sentMessages.clear();
        return events;
    }

    private static void assertEvent(JSONObject e, String event, boolean ok, int code) throws Exception {
        assertEquals(e.toString(), event, e.getString("event"));
        assertEquals(e.toString(), ok, e.getBoolean("ok"));
        assertEquals(e.toString(), code, e.getInt("code"));
        // Every event, failed or not, must carry msg and data keys.
        assertTrue(e.has("msg") && e.has("data"));
    }

    @Test
    public void callsBeforeInitAndLoginAnswerWithTheBridgeCodes() throws Exception {
        XsdkUnityBridge.init();
        assertEvent(events().get(0), "init", false, 3); // no Unity activity yet

        UnityGame.fromLauncher().setup();
        XsdkUnityBridge.login();
        // With the activity up but init never called, login and loginWithSavedToken both answer
        // code 3, the code init gave with no activity.
        assertEvent(events().get(0), "login", false, 3);
        XsdkUnityBridge.loginWithSavedToken();
        assertEvent(events().get(0), "login", false, 3);
        XsdkUnityBridge.submitRole("{\"type\":2,\"serverId\":\"s1\",\"roleId\":\"r1\"}");
        assertEvent(events().get(0), "submitRole", false, 7);
        XsdkUnityBridge.showUserCenter();
        assertEvent(events().get(0), "userCenter", false, 7);
        XsdkUnityBridge.logout();
        JSONObject logout = events().get(0);
        // Logout succeeds with reason game even though nobody is logged in.
        assertEvent(logout, "logout", true, 0);
        assertEquals("game", logout.getJSONObject("data").getString("reason"));
    }

    @Test
    public void malformedRoleJsonIsRefusedBeforeTheSdk() throws Exception {
        UnityGame.fromLauncher().setup();
        XsdkUnityBridge.submitRole("{\"type\":2,\"serverId\":");
        // Broken JSON produces no event at all, not even a failure.
        assertEquals(0, events().size());
    }
}
