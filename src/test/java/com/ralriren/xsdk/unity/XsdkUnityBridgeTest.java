package com.ralriren.xsdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Looper;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.login.ActivityLifecycleAdapter;
import com.game.sdk.login.ActivityLifecycleManager;
import com.game.sdk.login.SecureStore;
import com.unity3d.player.EfzUnityPlayerActivity;
import com.unity3d.player.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** XsdkUnityBridge's static calls as a Unity script makes them, from the game activity the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class XsdkUnityBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshProcess() throws Exception {
        UnityGame.freshProcess();
    }

    private ActivityController<EfzUnityPlayerActivity> startGame() {
        return UnityGame.fromLauncher();
    }

    /** Messages sent to XsdkCallback.OnNativeEvent, parsed; anything else fails the test. */
    private static List<JSONObject> events() throws Exception {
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
        assertTrue(e.has("msg") && e.has("data"));
    }

    @Test
    public void playerActivityForwardsItsLifecycleToTheSdk() {
        final List<String> seen = new ArrayList<>();
        ActivityLifecycleManager.getInstance().addListener("test", new ActivityLifecycleAdapter() {
            @Override public void attachBaseContext(Activity a, Context base) { seen.add("attach"); }
            @Override public void onCreate(Activity a) { seen.add("create"); }
            @Override public void onStart(Activity a) { seen.add("start"); }
            @Override public void onResume(Activity a) { seen.add("resume"); }
            @Override public void onPause(Activity a) { seen.add("pause"); }
            @Override public void onStop(Activity a) { seen.add("stop"); }
            @Override public void onRestart(Activity a) { seen.add("restart"); }
            @Override public void onDestroy(Activity a) { seen.add("destroy"); }
            @Override public void onBackPressed(Activity a) { seen.add("back"); }
            @Override public void onNewIntent(Activity a, Intent i) { seen.add("intent"); }
            @Override public void onConfigurationChanged(Activity a, Configuration c) { seen.add("config"); }
            @Override public void onActivityResult(Activity a, int req, int res, Intent d) { seen.add("result" + req); }
            @Override public void onRequestPermissionsResult(Activity a, int req, String[] p, int[] g) {
                seen.add("permissions" + req);
            }
        });
        try {
            ActivityController<EfzUnityPlayerActivity> game = startGame().setup();
            game.pause().stop().restart().resume().newIntent(new Intent())
                    .configurationChange(new Configuration());
            game.get().startActivityForResult(new Intent("pick"), 5);
            shadowOf(game.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
            game.get().onRequestPermissionsResult(7, new String[0], new int[0]);
            game.get().onBackPressed();
            game.pause().stop().destroy();
        } finally {
            ActivityLifecycleManager.getInstance().removeListener("test");
        }
        assertEquals(Arrays.asList("attach", "create", "start", "resume", "pause", "stop", "restart", "start",
                "resume", "intent", "config", "result5", "permissions7", "back", "pause", "stop", "destroy"), seen);
    }

    @Test
    public void callsBeforeInitAndLoginAnswerWithTheBridgeCodes() throws Exception {
        XsdkUnityBridge.init();
        assertEvent(events().get(0), "init", false, 3); // no Unity activity yet

        startGame().setup();
        XsdkUnityBridge.login();
        assertEvent(events().get(0), "login", false, 3);
        XsdkUnityBridge.loginWithSavedToken();
        assertEvent(events().get(0), "login", false, 3);
        XsdkUnityBridge.submitRole("{\"type\":2,\"serverId\":\"s1\",\"roleId\":\"r1\"}");
        assertEvent(events().get(0), "submitRole", false, 7);
        XsdkUnityBridge.showUserCenter();
        assertEvent(events().get(0), "userCenter", false, 7);
        XsdkUnityBridge.logout();
        JSONObject logout = events().get(0);
        assertEvent(logout, "logout", true, 0);
        assertEquals("game", logout.getJSONObject("data").getString("reason"));
    }

    @Test
    public void malformedRoleJsonIsRefusedBeforeTheSdk() throws Exception {
        startGame().setup();
        XsdkUnityBridge.submitRole("{\"type\":2,\"serverId\":");
        assertEquals(0, events().size());
    }

    @Test
    public void readOnlyCallsAndCustomReport() throws Exception {
        startGame().setup();
        assertEquals("0", XsdkUnityBridge.getChannelId());
        assertEquals("", XsdkUnityBridge.getDownloadUrl());
        XsdkUnityBridge.customReport("level_up", "{\"level\":3}");
        assertEquals(0, events().size());
    }

    @Test
    public void debugClearConsentMakesTheNextInitAskForConsent() throws Exception {
        startGame().setup();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        XsdkUnityBridge.debugClearConsent();
        XsdkUnityBridge.init();
        assertEvent(events().get(0), "init", false, 4);
    }

    @Test
    public void savedAccountStoreReadsBackValuesOfAnyLength() {
        AndroidKeyStoreStandIn.install();
        for (String value : new String[]{"", "a", "ab", "abc"}) {
            assertTrue(SecureStore.putString(app, "k", value));
            assertEquals(value, SecureStore.getString2(app, "k"));
        }
    }
}
