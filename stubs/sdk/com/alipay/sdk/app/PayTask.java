/*
 * Stand-in for the Alipay SDK's PayTask (not served by any registry here); only the members this
 * SDK calls. There is no Alipay app or cashier here to pay with, so no payment is ever made:
 * payV2 answers at once as a payment the user left unpaid (resultStatus "6001"), never "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "user cancelled, not paid");
        return result;
    }
}
