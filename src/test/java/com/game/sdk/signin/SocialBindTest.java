/*
 * Signs in silently with WeChat and QQ installed, then sends the user centre's bridge one bind
 * request each for wx, qq and tap, all naming the signed-in uid. WeChat's bind is answered through
 * its entry activity and QQ's through the game's activity result; TapTap's needs no answer. Each
 * bind ends in a success toast. Last, the test checks that WeChat's code and the right uid reached
 * each bind endpoint.
 */
package com.game.sdk.signin;

import static com.game.sdk.SdkInitTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.game.sdk.XPlatform;
import com.game.sdk.data.UUser;
import com.game.sdk.login.UserCenterWebManager;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.login.weixin.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binding WeChat, QQ and TapTap to the signed-in account, as the user centre page asks. */
@RunWith(RobolectricTestRunner.class)
public class SocialBindTest extends GameRun {

    @Override
    protected void configure(StubServer server) {
        server.setSwitch("g_login_type", "silent");
    }

    @Test
    public void bindFromUserCenter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatLoginTest.installWeChat(app);
        QqLoginTest.installQq(app);
        login();
        UUser user = loggedIn();
        // %s takes the social type, so all three requests share the same uid part.
        String bind = "{\"socialType\":\"%s\",\"uid\":\"" + user.getUid() + "\"}";

        userCenter(game).bindSocialAccount(String.format(bind, "wx"));
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The code sent here, wxcode02, is what the bindWX request must carry, as checked at the
        // end.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatLoginTest.weChatAnswers(app, BaseResp.ErrCode.ERR_OK, "wxcode02")).setup();
        toasted("绑定成功");

        userCenter(game).bindSocialAccount(String.format(bind, "qq"));
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        toasted("绑定成功");

        userCenter(game).bindSocialAccount(String.format(bind, "tap"));
        toasted("绑定成功");

        assertEquals("wxcode02", server.received("/user/center/bindWX").get(0).get("code"));
        for (String path : new String[]{"/user/center/bindWX", "/user/center/bindQQ", "/user/center/bindTapTap"}) {
            assertEquals(path, user.getUid(), server.received(path).get(0).get("uid"));
        }
    }

    /** Opens the user centre; its page has started loading from the server, so its bridge answers. */
    static UserCenterWebManager.UserCenterBridge userCenter(Activity game) {
        // idle() runs what showUserCenter left queued before the WebView is fetched.
        XPlatform.getInstance().showUserCenter(game);
        idle();
        WebView web = UserCenterWebManager.getInstance().getWebView(game);
        // Robolectric's WebView loads no page, so onPageStarted is called by hand to bring the
        // bridge to the state it has once loading starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        return (UserCenterWebManager.UserCenterBridge) shadowOf(web).getJavascriptInterface("platform");
    }

}
