package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.IInitListener;
import com.xxx.sdk.GamePrivacyActivity;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The game's start as a player meets it: the launcher's consent (agreement pages fetched from the
 * server stand-in), then XPlatform.init from the game activity, answered by /user/device/init.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // StoreUtils keeps its prefs handle in a static field, which outlives this test's app.
        StoreUtils.removeKey(RuntimeEnvironment.getApplication(), AgreementHelper.KEY_CONSENT);
    }

    @Test
    public void initGoesThroughServer() throws Exception {
        final GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();

        final String[] result = new String[1];
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                result[0] = "success";
            }

            public void onInitFailed(int code, String msg) {
                result[0] = "failed " + code + " " + msg;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });

        assertEquals("success", result[0]);
        assertEquals(1, server.received("/user/device/init").size());
        assertEquals(server.url() + "/usercenter", config.getTrimmedServerUrl());
        assertEquals(server.url() + "/agreement/10001/privacy", config.getRemoteUrl());
        // WeChat login is off by the client's default switches and on in the server's answer.
        assertTrue(config.isShareEnabled());
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
