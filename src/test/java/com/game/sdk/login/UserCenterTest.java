package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.service.ILogoutListener;
import com.game.sdk.service.IUserCenterListener;
import com.game.sdk.service.pay.qrcode.QRCodePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * XPlatform.showUserCenter after a login: the drawer loads the init answer's user centre page,
 * hands it the session, and the page's calls on its "platform" bridge (pay, switch account)
 * reach their handlers, heard by IUserCenterListener and ILogoutListener. Robolectric's WebView
 * runs no page, so the test reports the page load as the WebView would and calls the bridge as the
 * page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends ServerTest {

    private final List<String> heard = new ArrayList<>();

    @Test
    public void pageCallsReachTheirHandlers() throws Exception {
        server.setSwitch("g_login_type", "silent");
        listen();
        Activity game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
        XPlatform.getInstance().showUserCenter(game);
        String uid = SdkInitTest.login(game).getUid();

        XPlatform.getInstance().showUserCenter(game);
        WebView web = ((UserCenterDrawer) ShadowDialog.getLatestDialog()).webView;
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/usercenter?enterType=usercenter&platform=android"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(server.token(uid)));
        UserCenterWebManager.UserCenterBridge platform =
                (UserCenterWebManager.UserCenterBridge) shadowOf(web).getJavascriptInterface("platform");

        // A coin top-up paid by QR code opens the pay page for the page's order.
        String payPage = server.url() + "/pay/page?orderID=SO9";
        platform.pay("{\"payType\":8,\"orderID\":\"SO9\",\"payData\":\"{\\\"webUrl\\\":\\\"" + payPage + "\\\"}\"}");
        idle();
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(QRCodePayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("SO9", pay.getStringExtra("orderID"));
        assertEquals(payPage, pay.getStringExtra("url"));

        // Shown again while open, it keeps the loaded page; the close button closes it.
        XPlatform.getInstance().showUserCenter(game);
        UserCenterDrawer drawer = (UserCenterDrawer) ShadowDialog.getLatestDialog();
        assertEquals(web, drawer.webView);
        drawer.findViewById(R.id.ug_close_drawer).performClick();
        idle();
        assertFalse(drawer.isShowing());

        // Switching account logs out from the user centre (reason 2) and closes it.
        XPlatform.getInstance().showUserCenter(game);
        platform.switchAccount();
        idle();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertEquals(Arrays.asList("open failed 7", "opened", "closed 1", "opened", "closed 2", "logout 2"),
                heard);
    }

    private void listen() {
        XPlatform.getInstance().setUserCenterListener(new IUserCenterListener() {
            public void onUserCenterOpened() {
                heard.add("opened");
            }

            public void onUserCenterClosed(int code) {
                heard.add("closed " + code);
            }

            public void onUserCenterOpenFailed(int code, String msg) {
                heard.add("open failed " + code);
            }
        });
        XPlatform.getInstance().setLogoutListener(new ILogoutListener() {
            public void onLogout(int code) {
                heard.add("logout " + code);
            }
        });
    }
}
