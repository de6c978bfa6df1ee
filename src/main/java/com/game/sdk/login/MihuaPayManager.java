/*
 * Handles an H5 payment that is finished outside the app and then checked with the server.
 * startH5Pay records the order id, charge kind and callback, then opens MiHuaPayActivity with the
 * payUrl and redirectUrl from the order JSON. Later, checkOrder asks the server for the order
 * status and reports through the shared checkCallback; recheckOrder, which that activity calls,
 * simply repeats it. Because the order fields live on the single instance, checkOrder always
 * checks the most recently started order.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.game.sdk.service.pay.mihua.MiHuaPayActivity;

import org.json.JSONObject;

public class MihuaPayManager {
    /**
     * A status of 3 is the only success. Any other status, or a failed query, is reported through
     * notifyFailure.
     */
    private ResultCallback<OrderStatus> checkCallback = new ResultCallback<OrderStatus>() {
        @Override
        public void onFailure(int code, String message) {
            MihuaPayManager.this.notifyFailure("order check failed");
        }

        @Override
        public void onSuccess(OrderStatus orderStatus) {
            if (orderStatus.getStatus() == 3) {
                MihuaPayManager.this.notifySuccess();
            } else {
                MihuaPayManager.this.notifyFailure("order check result: not success");
            }
        }
    };
    private boolean isCoinCharge;
    private PageCallback listener;
    private String orderId;
    private static MihuaPayManager instance;

    /**
     * Both notify helpers drop the outcome when no listener has been stored yet.
     */
    private void notifyFailure(String message) {
        PageCallback pageCallback = this.listener;
        if (pageCallback != null) {
            pageCallback.onFailure(message);
        }
    }

    public static MihuaPayManager getInstance() {
        if (instance == null) {
            instance = new MihuaPayManager();
        }
        return instance;
    }

    private void notifySuccess() {
        PageCallback pageCallback = this.listener;
        if (pageCallback != null) {
            pageCallback.onSuccess();
        }
    }

    public void checkOrder() {
        Log.d("XSDK", "mihua pay complete. begin to check order...");
        UUser currentUser = LoginManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Log.e("XSDK", "checkOrder failed. user is not exists. not login ? ");
            notifyFailure("user not login");
        } else if (TextUtils.isEmpty(this.orderId)) {
            notifyFailure("current order id is not exists");
        } else {
            // Coin charges and game charges are looked up through different APIs, but both answer
            // into checkCallback.
            if (this.isCoinCharge) {
                Log.d("XSDK", "mihua h5 pay begin check order for coin charge...");
                OrderQueryApi.queryOrderStatus(currentUser.getUid(), this.orderId, this.checkCallback);
                return;
            }
            Log.d("XSDK", "mihua h5 pay begin check order for game charge...");
            OrderApi.queryOrder(currentUser.getUid(), this.orderId, this.checkCallback);
        }
    }

    public void startH5Pay(Activity activity, boolean isCoinCharge, String orderId,
            String orderData, PageCallback pageCallback) {
        Log.d("XSDK", "mihua pay enter.");
        // Rejected input returns without a callback and leaves the stored order untouched, so a
        // later check still targets the previous order.
        if (TextUtils.isEmpty(orderData) || pageCallback == null) {
            Log.e("XSDK", "mihua pay failed. orderData and listener can not be null");
            return;
        }
        this.isCoinCharge = isCoinCharge;
        this.orderId = orderId;
        this.listener = pageCallback;
        try {
            // Malformed JSON throws and reaches the catch below as a failure. A missing or empty
            // payUrl fails directly: {"payUrl":""} reports "webUrl can not be null".
            String payUrl = new JSONObject(orderData).optString("payUrl", "");
            if (TextUtils.isEmpty(payUrl)) {
                Log.e("XSDK", "mihua h5 pay failed. webUrl can not be null");
                pageCallback.onFailure("mihua h5 pay failed. webUrl can not be null");
                return;
            }
            // Opening the page reports nothing; the outcome is known only after checkOrder runs.
            // MiHuaPayActivity opens payUrl outside the app and rechecks the order when it ends.
            Intent intent = new Intent(activity, MiHuaPayActivity.class);
            intent.putExtra("url", payUrl);
            intent.putExtra("redirectUrl", new JSONObject(orderData).optString("redirectUrl", ""));
            activity.startActivity(intent);
        } catch (Exception e) {
            pageCallback.onFailure("mihua pay failed with exception:" + e.getMessage());
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public void recheckOrder() {
        checkOrder();
    }
}
