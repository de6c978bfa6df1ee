package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.init;
import static com.game.sdk.SdkInitTest.startGame;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.game.sdk.XPlatform;
import com.game.sdk.data.UUser;
import com.game.sdk.service.login.ILoginListener;

/**
 * The game's start up to a signed-in player: SdkInitTest's launcher and init, then
 * XPlatform.login from the game activity (with the server's g_login_type "silent" it needs no screen).
 */
final class GameStart {

    private GameStart() {
    }

    static Activity loggedIn() throws Exception {
        Activity game = startGame().get();
        assertEquals("success", init(game));
        login(game);
        return game;
    }

    static UUser login(Activity game) throws Exception {
        final Object[] result = new Object[1];
        XPlatform.getInstance().login(game, new ILoginListener() {
            public void onLoginSuccess(UUser user) {
                result[0] = user;
            }

            public void onLoginFailed(int code, String msg) {
                result[0] = "failed " + code + " " + msg;
            }
        });
        waitFor(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof UUser);
        return (UUser) result[0];
    }
}
