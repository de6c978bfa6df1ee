/*
 * Signs in silently, then asks the user centre's bridge for three QQ binds that must not bind. The
 * first names a uid other than the signed-in one, the second is cancelled in QQ, and the third is
 * refused by the server. The first never opens QQ and shows no toast. The second toasts a cancel.
 * The third reaches the server once and shows its message.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.game.sdk.data.UUser;
import com.game.sdk.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Binds the user centre asks for that do not bind: another uid, a cancel, a server refusal. */
@RunWith(RobolectricTestRunner.class)
public class SocialBindBranchesTest extends GameRun {

    @Override
    protected void configure(StubServer server) {
        // Silent login yields a user with no login page to click through, so the test starts
        // straight from the user centre.
        server.setSwitch("g_login_type", "silent");
    }

    @Test
    public void bindsThatDoNotBind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QqLoginTest.installQq(app);
        login();
        UUser user = loggedIn();

        // Appending 0 to the uid makes it differ from the signed-in user's, which must not start
        // QQ.
        SocialBindTest.userCenter(game).bindSocialAccount("{\"socialType\":\"qq\",\"uid\":\"" + user.getUid() + "0\"}");
        assertNotEquals("com.tencent.mobileqq", shadowOf(game).peekNextStartedActivityForResult().intent.getPackage());
        assertNull(ShadowToast.getTextOfLatestToast());

        String bind = "{\"socialType\":\"qq\",\"uid\":\"" + user.getUid() + "\"}";
        SocialBindTest.userCenter(game).bindSocialAccount(bind);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("绑定取消", ShadowToast.getTextOfLatestToast());

        server.failNext("/user/center/bindQQ", 1, "该QQ已绑定其他账号");
        SocialBindTest.userCenter(game).bindSocialAccount(bind);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        toasted("该QQ已绑定其他账号");
        assertEquals(1, server.received("/user/center/bindQQ").size());
    }
}
