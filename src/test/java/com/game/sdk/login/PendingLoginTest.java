/*
 * Checks that a login called while init is still in flight is held rather than sent. Right after
 * the call, the init result is still null and no /user/silentLogin request exists. Once init
 * answers, the parked login runs exactly once, and its uid matches the server's record for that
 * name.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.game.sdk.SdkInitTest;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UInitParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login the game calls before init has answered is parked and replayed once init is done. */
@RunWith(RobolectricTestRunner.class)
public class PendingLoginTest extends ServerTest {

    @Before
    public void silentLogin() {
        server.setSwitch("g_login_type", "silent");
    }

    @Test
    public void loginDuringInitIsReplayedAfterIt() throws Exception {
        Activity game = SdkInitTest.startGame().get();
        // startInit returns a one-slot holder that stays null until init's callback fills it.
        String[] init = SdkInitTest.startInit(game, UInitParams.ORIENTATION_PORTRAIT);
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        assertNull(init[0]);
        assertEquals(0, server.received("/user/silentLogin").size());

        waitFor(login::done);
        assertEquals("success", init[0]);
        assertEquals(server.uidOf(login.user.getName()), login.user.getUid());
        assertEquals(1, server.received("/user/silentLogin").size());
    }
}
