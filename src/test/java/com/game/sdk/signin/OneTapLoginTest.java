/*
 * Runs one-tap login with the server switch that makes one-tap the main login. A ready SIM and one
 * login() call give a user whose token matches the server's token for that uid, after exactly one
 * one-tap request, and the latest dialog is not a LoginDialog.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.game.sdk.data.UUser;
import com.game.sdk.login.LoginDialog;
import com.game.sdk.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One-tap login with the SIM's number: with one-tap as the main login, it starts without a page. */
@RunWith(RobolectricTestRunner.class)
public class OneTapLoginTest extends GameRun {

    @Override
    protected void configure(StubServer server) {
        server.setSwitch("g_main_login_ui_type", 1);
    }

    @Test
    public void oneTapLogin() throws Exception {
        readySim();
        login();

        UUser user = loggedIn();
        assertEquals(server.token(user.getUid()), user.getToken());
        assertEquals(1, server.received("/user/oneLogin").size());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }
}
