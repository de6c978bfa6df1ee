package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UParams;
import com.game.sdk.data.UUser;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.login.ILoginListener;
import com.xxx.sdk.GamePrivacyActivity;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The game's start as a player meets it: the launcher's consent (agreement pages fetched from the
 * server stand-in), then XPlatform.init from the game activity, answered by /user/device/init.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest extends ServerTest {

    @Test
    public void initGoesThroughServer() throws Exception {
        assertEquals("success", init(startGame().get()));
        GlobalConfig config = GlobalConfig.getInstance();
        assertEquals(1, server.received("/user/device/init").size());
        assertEquals(server.url() + "/usercenter", config.getUserCenterUrl());
        assertEquals(server.url() + "/agreement/10001/privacy", config.getPrivacyProtocolUrl());
        // WeChat login is off by the client's default switches and on in the server's answer.
        assertTrue(config.isWxLoginEnabled());
    }

    @Test
    public void initFailsWithoutServerUrl() throws Exception {
        Activity game = startGame().get();
        UParams local = GlobalConfig.getInstance().getLocalConfigs();
        local.put("ug.server.url", "");
        try {
            assertEquals("failed 3 ug_dev.properties 未配置 ug.server.url", init(game));
        } finally {
            local.put("ug.server.url", server.url());
        }
        assertEquals(0, server.received("/user/device/init").size());
    }

    @Test
    public void debugBuildClearsConsentAndInitAsksForIt() throws Exception {
        Activity game = startGame().get();
        XPlatform sdk = XPlatform.getInstance();
        sdk.debugClearPrivacyConsent(game);
        assertNotEquals("", StoreUtils.getString(game, AgreementHelper.KEY_CONSENT));
        // Only a debuggable build clears it; the test makes this one debuggable.
        game.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        sdk.debugClearPrivacyConsent(game);
        assertEquals("", StoreUtils.getString(game, AgreementHelper.KEY_CONSENT));
        assertEquals("failed 4 privacy consent missing.", init(game));
    }

    /** The launcher as Android starts it, consent agreed; returns the game activity it starts, created and resumed. */
    public static ActivityController<? extends Activity> startGame() throws Exception {
        ActivityController<GamePrivacyActivity> launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(launcher.get()::isFinishing);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(next);
        launcher.pause();
        ActivityController<? extends Activity> game = Robolectric.buildActivity(Class.forName(
                next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        launcher.stop().destroy();
        return game;
    }

    /** XPlatform.init as a game calls it, with the app id and key of ug_dev.properties; "success" or "failed code msg". */
    public static String init(Activity game) throws Exception {
        String[] result = startInit(game, UInitParams.ORIENTATION_PORTRAIT);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** XPlatform.init in that orientation, without waiting: its answer lands in the array once it comes. */
    public static String[] startInit(Activity game, int orientation) {
        final String[] result = new String[1];
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), orientation), new IInitListener() {
            public void onInitSuccess() {
                result[0] = "success";
            }

            public void onInitFailed(int code, String msg) {
                result[0] = "failed " + code + " " + msg;
            }
        });
        return result;
    }

    /** Silent login (the server's g_login_type "silent") as a game calls it; returns the user. */
    public static UUser login(Activity game) throws Exception {
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        waitFor(login::done);
        assertNull(login.failure, login.failure);
        return login.user;
    }

    /** What the game's login listener heard: the user, or "failed code msg". */
    public static final class Login implements ILoginListener {
        public UUser user;
        public String failure;

        public void onLoginSuccess(UUser u) {
            user = u;
        }

        public void onLoginFailed(int code, String msg) {
            failure = "failed " + code + " " + msg;
        }

        public boolean done() {
            return user != null || failure != null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 60_000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
