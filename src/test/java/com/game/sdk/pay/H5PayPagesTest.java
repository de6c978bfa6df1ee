/*
 * Runs four orders, each ending in a different web pay activity, and checks what each page loads
 * and how its result is settled. The QR page loads the order's pay URL. The Alipay web page loads
 * HTML data that contains the order ID. The WeChat web page loads the pay URL with the server URL
 * as Referer. A mihua order opens the pay URL in another activity and loads /pay/done. Each result
 * is settled by back or by the bridge's payResult, and the four /order/query calls show that every
 * outcome passed the order check.
 */
package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.service.pay.alipay.h5.AliPayH5Activity;
import com.game.sdk.service.pay.mihua.MiHuaPayActivity;
import com.game.sdk.service.pay.qrcode.QRCodePayActivity;
import com.game.sdk.service.pay.weixin.h5.WXH5Activity;
import com.game.sdk.ui.activities.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * The web pay pages: each loads the page the order names and, when the page reports back or the
 * player presses back, checks the order with /order/query before the game hears the result.
 */
@RunWith(RobolectricTestRunner.class)
public class H5PayPagesTest extends ServerTest {

    @Test
    public void webPayPagesCheckTheOrder() throws Exception {
        server.setSwitch("g_coin_pay_state", 0);
        // Adds the Alipay web method (type 7) and the WeChat web method (type 6) to the server's
        // method list.
        server.addPayMethod(7, "支付宝网页支付", "alipay");
        server.addPayMethod(6, "微信网页支付", "weixin");
        PayRun run = new PayRun();
        Activity game = run.start(server);

        // No Alipay or WeChat on this device: the QR method comes first.
        PayActivity page = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.confirm(page);
        // The QR activity is started from the pay page, so it is taken from the page's started
        // activities, not the game's.
        QRCodePayActivity qr = PayRun.next(page, QRCodePayActivity.class);
        // The SDK appends platform=android to the pay URL the order names.
        assertEquals(server.url() + "/pay/page?orderID=" + server.lastOrderId() + "&platform=android",
                shadowOf((WebView) qr.findViewById(R.id.ug_qrcode_web_client)).getLastLoadedUrl());
        // Marked paid before back, so the order query that back triggers finds the order paid.
        server.markOrderPaid(server.lastOrderId());
        qr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);

        page = run.openPayPage(game, PayRun.order(600, "gem60"));
        // Entry 3 leads to the Alipay web page while WeChat is not installed.
        PayRun.pick(page, 3);
        PayRun.confirm(page);
        AliPayH5Activity ali = PayRun.next(page, AliPayH5Activity.class);
        assertTrue(shadowOf((WebView) ali.findViewById(R.id.ug_ali_web_client)).getLastLoadDataWithBaseURL()
                .data.contains(server.lastOrderId()));
        // The order was not marked paid, so the order check after payResult reports failure.
        pageReportsBack(ali.findViewById(R.id.ug_ali_web_client));
        waitFor(() -> run.result != null);
        assertEquals("failed order check result: not success", run.result);

        // With WeChat installed, the same entry 3 leads to the WeChat web page instead.
        PayRun.installWeChat(game);
        page = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.pick(page, 3);
        PayRun.confirm(page);
        WXH5Activity wx = PayRun.next(page, WXH5Activity.class);
        WebView wxPage = wx.findViewById(R.id.ug_wx_web_client);
        assertTrue(shadowOf(wxPage).getLastLoadedUrl().startsWith(server.url() + "/pay/page?orderID="));
        // The page is loaded with the server URL as its Referer header.
        assertEquals(server.url(), shadowOf(wxPage).getLastAdditionalHttpHeaders().get("Referer"));
        server.markOrderPaid(server.lastOrderId());
        pageReportsBack(wxPage);
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);

        // A mihua order: its page opens the pay URL outside the app and shows the redirect page.
        server.setPayProvider("mihua");
        page = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.confirm(page);
        // The mihua provider leads straight to its own activity, with no method picked.
        MiHuaPayActivity mihua = PayRun.next(page, MiHuaPayActivity.class);
        assertEquals(server.url() + "/pay/page?orderID=" + server.lastOrderId() + "&platform=android",
                shadowOf(mihua).getNextStartedActivity().getDataString());
        // After the pay URL is sent out of the app, its own WebView shows the /pay/done redirect
        // page.
        assertEquals(server.url() + "/pay/done",
                shadowOf((WebView) mihua.findViewById(R.id.ug_mihua_web_client)).getLastLoadedUrl());
        // Under it the pay page shows its result screen.
        assertTrue(page.findViewById(R.id.ug_pay_result_ok).isShown());
        server.markOrderPaid(server.lastOrderId());
        mihua.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);
        // One order query for each of the four orders, whether it was paid or not.
        assertEquals(4, server.received("/order/query").size());
    }

    /** The page's script calls window.platform.payResult(). */
    private static void pageReportsBack(WebView view) throws Exception {
        // The bridge's class is not imported here, so payResult is looked up by reflection as a
        // public no-argument method.
        Object bridge = shadowOf(view).getJavascriptInterface("platform");
        Method payResult = bridge.getClass().getMethod("payResult");
        payResult.invoke(bridge);
    }
}
