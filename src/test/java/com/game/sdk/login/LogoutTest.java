/*
 * Checks that XPlatform.logout stops the server's online session for the current login, reports
 * reason 1 to the game's logout listener and clears LoginManager. It also checks that a second
 * login of the same device user works and opens a new online session. The login helper waits for
 * both the callback and the online info, because the session id read later can arrive after the
 * callback.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** XPlatform.logout ends the online session and tells the game; a login after it works again. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends ServerTest {

    @Before
    public void silentLogin() {
        server.setSwitch("g_login_type", "silent");
    }

    private UUser login(Activity game) throws Exception {
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        waitFor(login::done);
        waitFor(() -> login.user.getOnlineInfo() != null);
        return login.user;
    }

    @Test
    public void logoutStopsOnlineSessionAndLoginWorksAgain() throws Exception {
        Activity game = LoginFlow.init();
        List<Integer> reasons = new ArrayList<>();
        XPlatform.getInstance().setLogoutListener(reasons::add);
        UUser first = login(game);

        XPlatform.getInstance().logout(game);
        waitFor(() -> server.received("/user/online/stop").size() == 1);
        assertEquals("[1]", reasons.toString());
        // The stop request must carry the session id that the first login's online start produced.
        assertEquals(first.getOnlineInfo().getSessionId(), server.received("/user/online/stop").get(0).get("sessionID"));
        assertFalse(LoginManager.getInstance().isLoggedIn());

        UUser again = login(game);
        assertEquals(first.getUid(), again.getUid());
        // Two starts, one per login: the second login opened its own session.
        assertEquals(2, server.received("/user/online/start").size());
    }
}
