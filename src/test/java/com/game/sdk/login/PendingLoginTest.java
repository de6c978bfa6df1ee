package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.game.sdk.SdkInitTest;
import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.UInitParams;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.IInitListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login the game calls before init has answered is parked and replayed once init is done. */
@RunWith(RobolectricTestRunner.class)
public class PendingLoginTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        server.setSwitch("g_login_type", "silent");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginDuringInitIsReplayedAfterIt() throws Exception {
        Activity game = SdkInitTest.startGame().get();
        final String[] init = new String[1];
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                init[0] = "success";
            }

            public void onInitFailed(int code, String msg) {
                init[0] = "failed " + code + " " + msg;
            }
        });
        LoginFlow.Login login = new LoginFlow.Login();
        XPlatform.getInstance().login(game, login);
        assertNull(init[0]);
        assertEquals(0, server.received("/user/silentLogin").size());

        LoginFlow.waitFor(login::done);
        assertEquals("success", init[0]);
        assertEquals(server.uidOf(login.user.getName()), login.user.getUid());
        assertEquals(1, server.received("/user/silentLogin").size());
    }
}
