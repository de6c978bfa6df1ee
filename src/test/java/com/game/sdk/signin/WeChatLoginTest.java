/*
 * Logs in through the WeChat button with the real opensdk in the loop. The first tap, before
 * WeChat is installed, only toasts. After installWeChat, the tap starts WeChat with an auth
 * request. weChatAnswers then plays WeChat's side by sending a response that lands in this app's
 * WXEntryActivity. Building that activity finishes the login: the code reaches /user/wxLogin and
 * the user carries the server's token.
 */
package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.game.sdk.R;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.UUser;
import com.game.sdk.service.login.weixin.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** WeChat login from the login page, with the real WeChat opensdk. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends GameRun {

    @Test
    public void weChatLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login();
        Dialog page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_protocol_check).performClick();
        page.findViewById(R.id.ug_wx_login).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ug_wx_not_install)));

        installWeChat(app);
        page.findViewById(R.id.ug_wx_login).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The scope is read from the extra the opensdk puts on its auth request.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswers(app, BaseResp.ErrCode.ERR_OK, "wxcode01")).setup();
        UUser user = loggedIn();
        assertEquals("wxcode01", server.received("/user/wxLogin").get(0).get("code"));
        assertEquals(server.token(user.getUid()), user.getToken());
    }

    /**
     * WeChat as a device has it: the package with WeChat's signing certificate, which the opensdk
     * compares with the one it carries.
     */
    static void installWeChat(Application app) throws Exception {
        // The certificate string comes from the opensdk's own field through reflection, so the
        // package installed below passes the signature comparison the opensdk makes.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's part: its copy of the opensdk sends the user's consent back to this app's entry activity. */
    static Intent weChatAnswers(Application app, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "xsdk_wx_login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The args address the answer to this app's package and carry this app's WeChat app id
        // from GlobalConfig in the content.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + GlobalConfig.getInstance().getWxAppId();
        // The wrapper reports WeChat's package name, so the message looks as if WeChat sent it.
        // The activity start still goes through the app, whose shadow records it for the read
        // below.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The class-name suffix confirms that the opensdk routed the answer to the app's
        // .wxapi.WXEntryActivity; callers build that activity from this intent.
        assertTrue(answer.getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
        return answer;
    }
}
