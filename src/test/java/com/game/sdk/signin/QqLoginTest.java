/*
 * Logs in through the QQ button once the protocol box is ticked. The tap starts an activity for
 * result aimed at QQ's package, and the test hands an OK result back to the game activity. The
 * listener then gets a user holding the server's token, and the server has seen one QQ login.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.game.sdk.R;
import com.game.sdk.data.UUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** QQ login from the login page: QQ answers through the game activity's onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class QqLoginTest extends GameRun {

    @Test
    public void qqLogin() throws Exception {
        installQq(game.getApplication());
        login();
        Dialog page = ShadowDialog.getLatestDialog();
        // The protocol box is ticked before any sign-in button here and in the other sign-in
        // tests.
        page.findViewById(R.id.ug_protocol_check).performClick();
        page.findViewById(R.id.ug_qq_login).performClick();

        ShadowActivity.IntentForResult toQq = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQq.intent.getPackage());
        shadowOf(game).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent());
        UUser user = loggedIn();
        assertEquals(server.token(user.getUid()), user.getToken());
        assertEquals(1, server.received("/user/qqLogin").size());
    }

    /**
     * Registers a bare package under QQ's name so the SDK finds QQ installed; SignInBranchesTest
     * and both bind tests reuse it.
     */
    static void installQq(Application app) {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
    }
}
