/*
 * Runs an Alipay app payment. payWithAlipay checks its input and whether Alipay is installed, then
 * calls PayTask.payV2 on a background thread. The result map is posted to a Handler, which reports
 * success or failure to the stored PageCallback. The single instance holds one listener field, so
 * a second call made before the first result arrives sends that result to the newer callback.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

import java.util.Map;

public class AliPayManager {
    private PageCallback listener;
    /**
     * The Handler is built without a Looper, so it binds to the thread that first calls
     * getInstance. That thread needs a Looper for payment results to be delivered.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                String resultStatus = new PayResult((Map) message.obj).getResultStatus();
                // Only the status string "9000" counts as success. Any other value, including
                // null, is reported as a failure with the status appended.
                if (TextUtils.equals(resultStatus, "9000")) {
                    AliPayManager.this.listener.onSuccess();
                } else {
                    AliPayManager.this.listener.onFailure("alipay failed with status:" + resultStatus);
                }
            }
        }
    };
    private static AliPayManager instance;

    private AliPayManager() {
    }

    public static AliPayManager getInstance() {
        if (instance == null) {
            instance = new AliPayManager();
        }
        return instance;
    }

    public void payWithAlipay(Activity activity, String orderId, String orderInfo, PageCallback pageCallback) {
        // The listener is stored before validation, so even a rejected call replaces the previous
        // listener.
        this.listener = pageCallback;
        if (TextUtils.isEmpty(orderInfo) || pageCallback == null) {
            Log.e("XSDK", "alipay failed. orderData or listener is null");
            return;
        }
        try {
            if (!AppInstallChecker.isAlipayInstalled(activity)) {
                Log.e("XSDK", "alipay not installed.");
                ResourceUtils.showToast(activity, "R.string.ug_alipay_not_installed");
                pageCallback.onFailure("alipay not installed");
                return;
            }
            Log.d("XSDK", "alipay pay enter.");
            Runnable payTask = new Runnable() {
                @Override
                public void run() {
                    // payV2 returns only after the payment finishes, so it runs through
                    // AppUtils.runInBackground and hands its result back through the handler as
                    // message 1.
                    Map result = new PayTask(activity).payV2(orderInfo, true);
                    Log.d("XSDK", "alipay pay returned.");
                    Message message = new Message();
                    message.what = 1;
                    message.obj = result;
                    AliPayManager.this.handler.sendMessage(message);
                }
            };
            AppUtils.runInBackground(payTask);
        } catch (Exception e) {
            pageCallback.onFailure("alipay failed with exception:" + e.getMessage());
            Log.e("XSDK", e.getMessage(), e);
        }
    }
}
