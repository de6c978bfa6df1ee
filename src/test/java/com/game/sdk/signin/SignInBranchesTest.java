/*
 * Walks one login page through four sign-ins that end without a user: QQ absent, QQ cancelled,
 * WeChat cancelled, and WeChat's code refused by the server. Each ends in a toast and leaves the
 * same dialog showing. At the end no QQ login request has been sent and the listener has heard
 * nothing.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.game.sdk.R;
import com.game.sdk.service.login.weixin.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Third-party sign-ins that bring no user leave the player on the login page with a tip. */
@RunWith(RobolectricTestRunner.class)
public class SignInBranchesTest extends GameRun {

    @Test
    public void noUserKeepsLoginPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String failed = app.getString(R.string.ug_social_login_failed);
        WeChatLoginTest.installWeChat(app);
        login();
        Dialog page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_protocol_check).performClick();

        page.findViewById(R.id.ug_qq_login).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ug_qq_not_installed)));
        // Installing QQ and clearing the toasts lets the next click reach QQ, and lets the next
        // toast check see only new text.
        QqLoginTest.installQq(app);
        ShadowToast.reset();
        page.findViewById(R.id.ug_qq_login).performClick();
        // A cancelled QQ result never reaches the server, which is why no /user/qqLogin request is
        // counted at the end.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        toasted(failed);

        page.findViewById(R.id.ug_wx_login).performClick();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChatLoginTest.weChatAnswers(app, BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup().get();
        // The entry activity finishes itself on the cancel answer.
        assertTrue(entry.isFinishing());
        toasted(failed);

        // WeChat says OK this time, but the server refuses the code, so the same tip appears only
        // after a server round trip.
        server.failNext("/user/wxLogin", 1, "code无效");
        page.findViewById(R.id.ug_wx_login).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, WeChatLoginTest.weChatAnswers(app, BaseResp.ErrCode.ERR_OK, "wxcode03")).setup();
        toasted(failed);
        assertEquals(0, server.received("/user/qqLogin").size());
        assertFalse(heard.done());
        assertTrue(page.isShowing());
    }
}
