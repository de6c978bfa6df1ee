package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.service.IExitHandler;
import com.game.sdk.service.ILogoutListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * XPlatform.exit after a login: logout with reason 3, then the host's IExitHandler; one that
 * returns true takes the exit over, so the SDK neither finishes the game nor ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends ServerTest {

    @Test
    public void exitLogsOutThenHandsOverToHost() throws Exception {
        server.setSwitch("g_login_type", "silent");
        final List<String> heard = new ArrayList<>();
        XPlatform.getInstance().setLogoutListener(new ILogoutListener() {
            public void onLogout(int reason) {
                heard.add("logout " + reason);
            }
        });
        XPlatform.getInstance().setExitHandler(new IExitHandler() {
            public boolean onExitGame() {
                heard.add("exit game, logged in: " + LoginManager.getInstance().isLoggedIn());
                return true;
            }
        });
        Activity game = LoginFlow.loggedIn();

        XPlatform.getInstance().exit(game);

        assertEquals(Arrays.asList("logout 3", "exit game, logged in: false"), heard);
        assertFalse(game.isFinishing());
    }
}
