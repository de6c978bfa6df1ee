/*
 * With g_login_type set to silent, the first login gets the server's injected failure code 3 and
 * its message unchanged. The second login succeeds without showing a LoginDialog and has login
 * type 3. The server saw two /user/silentLogin requests in all, so the failure was not retried.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Silent device login, chosen by the server's g_login_type switch: no page, /user/silentLogin. */
@RunWith(RobolectricTestRunner.class)
public class SilentLoginTest extends ServerTest {

    @Before
    public void silentLogin() {
        server.setSwitch("g_login_type", "silent");
    }

    @Test
    public void silentLoginFailsWithServerMessageThenSucceeds() throws Exception {
        Activity game = LoginFlow.init();
        server.failNext("/user/silentLogin", 3, "设备异常");
        Login first = new Login();
        XPlatform.getInstance().login(game, first);
        waitFor(first::done);
        assertEquals("failed 3 设备异常", first.failure);

        Login second = new Login();
        XPlatform.getInstance().login(game, second);
        waitFor(second::done);
        // The last dialog shown is not the login dialog, so no page was opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(server.uidOf(second.user.getName()), second.user.getUid());
        // Type 3 is what a silent device login reports.
        assertEquals(3, second.user.getLoginType());
        assertEquals(2, server.received("/user/silentLogin").size());
    }
}
