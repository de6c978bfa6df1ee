/*
 * Pays one order through the pay page by Alipay's app pay under two PayTask behaviours, and
 * returns what the game's pay callback recorded. payWithAlipay turns coin pay off and registers an
 * activity for the alipays scheme, so the device appears to have the Alipay app. It then confirms
 * the page's default method and checks that /order/create received payType 1. The plain test gets
 * the default PayTask outcome. The @Config test puts PaidPayTask in its place, and PayTask's
 * package must be instrumented for that shadow to apply.
 */
package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay app pay through PayTask: the stand-in leaves every order unpaid, which the game hears as
 * a failure; only a test's own PayTask answers paid.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayPayTest extends ServerTest {

    @Test
    public void unpaidAlipayOrderFails() throws Exception {
        // The expected text carries the resultStatus the default PayTask returned, which the SDK
        // reports as a failure.
        assertEquals("failed alipay failed with status:6001", payWithAlipay());
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void paidAlipayOrderSucceeds() throws Exception {
        assertEquals("success gem60", payWithAlipay());
    }

    /** Stands in for a player who completes the payment in the Alipay cashier. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
            Map<String, String> result = new HashMap<>();
            // Only resultStatus is filled in, and the test expects the SDK to report this map as
            // "success gem60".
            result.put("resultStatus", "9000");
            return result;
        }
    }

    private String payWithAlipay() throws Exception {
        server.setSwitch("g_coin_pay_state", 0);
        PayRun run = new PayRun();
        Activity game = run.start(server);
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "AlipayEntry";
        // Without an activity for this alipays intent, the Alipay app does not count as installed,
        // and the method under test would not be the one used.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);

        PayRun.confirm(run.openPayPage(game, PayRun.order(600, "gem60")));
        waitFor(() -> run.result != null);
        assertEquals("1", server.received("/order/create").get(0).get("payType"));
        return run.result;
    }
}
