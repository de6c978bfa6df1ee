/*
 * Checks that bringing the game back to the foreground after a successful init makes the SDK fetch
 * /user/device/config exactly once and apply its switches. The test changes a server switch after
 * init, checks that going to the background alone sends no request, then resumes and waits on
 * GlobalConfig for the new value.
 */
package com.game.sdk;

import static com.game.sdk.SdkInitTest.init;
import static com.game.sdk.SdkInitTest.startGame;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.game.sdk.app.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game back in the foreground after init fetches /user/device/config and the SDK takes its switches. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest extends ServerTest {

    @Test
    public void resumeRefreshesRemoteConfig() throws Exception {
        ActivityController<? extends Activity> game = startGame();
        assertEquals("success", init(game.get()));
        // Changed only after init, so WeChat login is still on after init and only a later config
        // fetch can turn it off.
        server.setSwitch("g_wxlogin_state", 0);
        game.pause().stop();
        assertEquals(0, server.received("/user/device/config").size());

        game.restart().start().resume();
        waitFor(() -> !GlobalConfig.getInstance().isWxLoginEnabled());
        assertEquals(1, server.received("/user/device/config").size());
    }
}
