package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.service.IUserCenterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The user centre's page rules: a failed load shows the failure panel, whose retry loads the page
 * again; a page from another origin cannot reach the bridge; the page's float-view switch hides
 * the icon for good; closing on the failure panel is reported as 3. Robolectric's WebView loads
 * nothing, so the test reports each load's outcome to its client as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterLoadTest extends ServerTest {

    private final List<Integer> closed = new ArrayList<>();

    @Test
    public void failedLoadRetriesAndPageRulesHold() throws Exception {
        server.setSwitch("g_login_type", "silent");
        XPlatform.getInstance().setUserCenterListener(new IUserCenterListener() {
            public void onUserCenterOpened() {
            }

            public void onUserCenterClosed(int code) {
                closed.add(code);
            }

            public void onUserCenterOpenFailed(int code, String msg) {
            }
        });
        Activity game = LoginFlow.loggedIn();
        XPlatform.getInstance().showUserCenter(game);
        UserCenterDrawer drawer = (UserCenterDrawer) ShadowDialog.getLatestDialog();
        WebView web = drawer.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();

        // The page answers 503: the failure panel takes the web view's place.
        client.onPageStarted(web, url, null);
        failLoad(web, 503);
        View retry = drawer.findViewById(R.id.ug_web_load_failure_retry);
        assertTrue(retry.isShown());
        assertEquals(View.GONE, web.getVisibility());
        // Retry loads the page again; this time it loads and the panel goes away.
        retry.performClick();
        assertFalse(retry.isEnabled());
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertTrue(web.isShown());
        assertFalse(retry.isShown());

        // A page from another origin in the same view cannot reach the bridge.
        UserCenterWebManager.UserCenterBridge platform =
                (UserCenterWebManager.UserCenterBridge) shadowOf(web).getJavascriptInterface("platform");
        client.onPageStarted(web, "http://localhost:1/other", null);
        platform.switchAccount();
        idle();
        assertTrue(LoginManager.getInstance().isLoggedIn());
        client.onPageStarted(web, url, null);

        // The page's float-view switch closes the drawer and hides the icon, which stays hidden.
        assertEquals(1, floatIcons(game));
        platform.switchFloatView("1");
        idle();
        assertFalse(drawer.isShowing());
        XPlatform.getInstance().showFloatView(game);
        assertEquals(0, floatIcons(game));

        // Closed while the failure panel shows, the user centre reports 3.
        XPlatform.getInstance().showUserCenter(game);
        drawer = (UserCenterDrawer) ShadowDialog.getLatestDialog();
        failLoad(drawer.webView, 500);
        drawer.findViewById(R.id.ug_close_drawer).performClick();
        idle();
        assertEquals(Arrays.asList(1, 3), closed);
    }

    private static int floatIcons(Activity game) {
        int count = 0;
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            count += view.findViewById(R.id.ug_sdk_floating_icon) != null ? 1 : 0;
        }
        return count;
    }

    /** The WebView's report of an error status answering the page's main frame. */
    private static void failLoad(WebView web, int status) {
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, mainFrame(shadowOf(web).getLastLoadedUrl()),
                new WebResourceResponse("text/html", "utf-8", status, "error", Collections.<String, String>emptyMap(), null));
    }

    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
