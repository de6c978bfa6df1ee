/*
 * Tops up coins from the user centre. The page load is reported to the WebView client by hand,
 * because the WebView loads nothing here. The test adds a 1000 top-up order on the server and
 * calls the platform bridge's pay with payType 8, whose payData names the order's pay page; this
 * opens QRCodePayActivity. With the order marked paid, back on the QR page makes the SDK query
 * /user/center/coin/status, toast success and tell the page through a javascript: URL.
 */
package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.login.UserCenterWebManager;
import com.game.sdk.service.pay.qrcode.QRCodePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Coins topped up from the user centre: the page asks the SDK to pay its top-up order through the
 * window.platform bridge, and the SDK checks it with /user/center/coin/status.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinTopUpTest extends ServerTest {

    @Test
    public void topUpFromUserCentreChecksTheCoinOrder() throws Exception {
        PayRun run = new PayRun();
        Activity game = run.start(server);
        XPlatform.getInstance().showUserCenter(game);
        // The drawer must be showing before the web manager is asked for its WebView, otherwise
        // the view may not be set up yet.
        waitFor(() -> PayRun.latestDialog() != null && PayRun.latestDialog().isShowing());
        WebView centre = UserCenterWebManager.getInstance().getWebView(game);
        // The user centre page loads.
        String page = shadowOf(centre).getLastLoadedUrl();
        shadowOf(centre).getWebViewClient().onPageStarted(centre, page, null);
        shadowOf(centre).getWebViewClient().onPageFinished(centre, page);

        String orderId = server.addTopUpOrder(run.user.getUid(), 1000);
        ((UserCenterWebManager.UserCenterBridge) shadowOf(centre).getJavascriptInterface("platform"))
                .pay("{\"payType\":8,\"orderID\":\"" + orderId + "\",\"payData\":\"{\\\"webUrl\\\":\\\""
                        + server.url() + "/pay/page?orderID=" + orderId + "\\\"}\",\"payProvider\":\"direct\"}");
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        QRCodePayActivity qr = PayRun.next(game, QRCodePayActivity.class);
        // The order is marked paid before back is pressed, because back starts the status check
        // and the check reads the server's state at that moment.
        server.markOrderPaid(orderId);
        qr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(orderId, server.received("/user/center/coin/status").get(0).get("orderID"));
        // The success callback is delivered as a load of a javascript: URL on the centre's
        // WebView, so it shows up as the last loaded URL.
        assertEquals("javascript:onPlatformPaySuccess();", shadowOf(centre).getLastLoadedUrl());
    }
}
