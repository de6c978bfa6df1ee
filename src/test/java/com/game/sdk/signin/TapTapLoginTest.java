/*
 * Logs in with the TapTap button once the protocol box is ticked. Unlike the QQ and WeChat tests,
 * no app is installed and no answer is fed back, yet the listener gets a user with the server's
 * token.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.game.sdk.R;
import com.game.sdk.data.UUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** TapTap login from the login page. */
@RunWith(RobolectricTestRunner.class)
public class TapTapLoginTest extends GameRun {

    @Test
    public void tapTapLogin() throws Exception {
        login();
        Dialog page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_protocol_check).performClick();
        page.findViewById(R.id.ug_tap_login).performClick();

        UUser user = loggedIn();
        assertEquals(server.token(user.getUid()), user.getToken());
    }
}
