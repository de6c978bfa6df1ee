package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.game.sdk.XPlatform;
import com.game.sdk.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Silent device login, chosen by the server's g_login_type switch: no page, /user/silentLogin. */
@RunWith(RobolectricTestRunner.class)
public class SilentLoginTest {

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
    public void silentLoginFailsWithServerMessageThenSucceeds() throws Exception {
        Activity game = LoginFlow.init();
        server.failNext("/user/silentLogin", 1, "设备异常");
        LoginFlow.Login first = new LoginFlow.Login();
        XPlatform.getInstance().login(game, first);
        LoginFlow.waitFor(first::done);
        assertEquals("failed 1 设备异常", first.failure);

        LoginFlow.Login second = new LoginFlow.Login();
        XPlatform.getInstance().login(game, second);
        LoginFlow.waitFor(second::done);
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(server.uidOf(second.user.getName()), second.user.getUid());
        assertEquals(3, second.user.getLoginType());
        assertEquals(2, server.received("/user/silentLogin").size());
    }
}
