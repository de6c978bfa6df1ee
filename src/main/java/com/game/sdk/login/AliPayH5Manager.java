/*
 * Starts an Alipay H5 payment inside AliPayH5Activity and later checks it with the server.
 * startAliPayH5 stores the callback, order id and charge kind on the single instance, then
 * launches the activity with the order form as an extra. checkOrder queries the order status
 * through OrderQueryApi for coin charges or OrderApi for game charges; recheckOrder simply repeats
 * it. The shared checkCallback turns status 3 into success and anything else into failure, and
 * every report is skipped when no callback is stored.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.game.sdk.service.pay.alipay.h5.AliPayH5Activity;

public class AliPayH5Manager {
    /**
     * Both query paths share this callback. A failed query and a status other than 3 both produce
     * onFailure, each with its own message.
     */
    private ResultCallback<OrderStatus> checkCallback = new ResultCallback<OrderStatus>() {
        @Override
        public void onFailure(int code, String message) {
            if (AliPayH5Manager.this.listener != null) {
                AliPayH5Manager.this.listener.onFailure("order check failed");
            }
        }

        @Override
        public void onSuccess(OrderStatus orderStatus) {
            if (orderStatus.getStatus() == 3) {
                if (AliPayH5Manager.this.listener != null) {
                    AliPayH5Manager.this.listener.onSuccess();
                }
            } else if (AliPayH5Manager.this.listener != null) {
                AliPayH5Manager.this.listener.onFailure("order check result: not success");
            }
        }
    };
    private boolean isCoinCharge;
    private PageCallback listener;
    private String orderId;
    private static AliPayH5Manager instance;

    private AliPayH5Manager() {
    }

    public static AliPayH5Manager getInstance() {
        if (instance == null) {
            instance = new AliPayH5Manager();
        }
        return instance;
    }

    /**
     * Needs a logged-in user and the order id from the last startAliPayH5. Without either, it
     * fails through the callback and sends no query.
     */
    public void checkOrder() {
        UUser currentUser = LoginManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Log.e("XSDK", "checkOrder failed. user is not exists. not login ? ");
            PageCallback pageCallback = this.listener;
            if (pageCallback != null) {
                pageCallback.onFailure("check order failed for alipay h5. user not login.");
                return;
            }
            return;
        }
        if (TextUtils.isEmpty(this.orderId)) {
            PageCallback pageCallback = this.listener;
            if (pageCallback != null) {
                pageCallback.onFailure("check order failed for alipay h5. current order id is not exists.");
            }
        } else if (this.isCoinCharge) {
            Log.d("XSDK", "ali h5 pay begin check order for coin charge...");
            OrderQueryApi.queryOrderStatus(currentUser.getUid(), this.orderId, this.checkCallback);
        } else {
            Log.d("XSDK", "ali h5 pay begin check order for game charge...");
            OrderApi.queryOrder(currentUser.getUid(), this.orderId, this.checkCallback);
        }
    }

    public void startAliPayH5(Activity activity, boolean isCoinCharge,
            String orderId, String orderForm, PageCallback pageCallback) {
        try {
            // These values are stored before the launch, so they stay set even if startActivity
            // throws.
            this.listener = pageCallback;
            this.orderId = orderId;
            this.isCoinCharge = isCoinCharge;
            Intent intent = new Intent(activity, AliPayH5Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("orderForm", orderForm);
            // Launching reports nothing; only checkOrder reports the payment outcome.
            activity.startActivity(intent);
        } catch (Exception e) {
            if (pageCallback != null) {
                pageCallback.onFailure("ali h5 pay failed with exception:" + e.getMessage());
            }
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public void recheckOrder() {
        checkOrder();
    }
}
