/*
 * Runs a QR-code web payment. startPay stores the order id, the coin-charge flag and the listener,
 * then opens QRCodePayActivity with the order's webUrl. Later, checkOrder or retryCheckOrder
 * queries that order's status for the current user and reports to the same listener. The
 * coin-charge flag picks the query API, and both APIs feed one shared callback. The single
 * instance holds this state, so each startPay replaces the previous order and listener.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.game.sdk.service.pay.qrcode.QRCodePayActivity;

import org.json.JSONObject;

public class QrCodePayManager {

    private static QrCodePayManager instance;
    private PageCallback listener;
    private String orderId;
    private boolean coinCharge;
    /**
     * Any query failure is reported with a fixed message, whatever its code. Only a result whose
     * status is 3 counts as success.
     */
    private ResultCallback<OrderStatus> orderCheckCallback = new ResultCallback<OrderStatus>() {

        @Override
        public void onFailure(int code, String msg) {
            notifyFailure("order check failed");
        }

        @Override
        public void onSuccess(OrderStatus result) {
            if (result.getStatus() == 3) {
                notifySuccess();
            } else {
                notifyFailure("order check result: not success");
            }
        }
    };

    public QrCodePayManager() {
    }

    public static QrCodePayManager getInstance() {
        if (instance == null) {
            instance = new QrCodePayManager();
        }
        return instance;
    }

    public void startPay(Activity activity, boolean isCoinCharge, String orderId, String orderData, PageCallback listener) {
        Log.d("XSDK", "qrcode pay enter.");
        // Returns without notifying anyone here, even a non-null listener when only orderData is
        // empty.
        if (TextUtils.isEmpty(orderData) || listener == null) {
            Log.e("XSDK", "qrcode pay failed. orderData and listener can not be null");
            return;
        }

        // Stored before parsing, so the failure paths below and later checkOrder calls use this
        // order and listener.
        coinCharge = isCoinCharge;
        this.orderId = orderId;
        this.listener = listener;

        try {
            JSONObject body = new JSONObject(orderData);
            String url = body.optString("webUrl", "");
            if (TextUtils.isEmpty(url)) {
                Log.e("XSDK", "qrcode h5 pay failed. webUrl can not be null");
                listener.onFailure("qrcode h5 pay failed. webUrl can not be null");
                return;
            }
            Intent intent = new Intent(activity, QRCodePayActivity.class);
            // NEW_TASK with CLEAR_TOP brings an existing QRCodePayActivity forward by closing the
            // activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("orderID", orderId);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            listener.onFailure("qrcode pay failed with exception:" + e.getMessage());
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public void checkOrder() {
        UUser user = LoginManager.getInstance().getCurrentUser();
        String errMsg;
        if (user == null) {
            errMsg = "user not login";
            Log.e("XSDK", "checkOrder failed. user is not exists. not login ? ");
        } else if (TextUtils.isEmpty(orderId)) {
            errMsg = "current order id is not exists";
        } else {
            if (coinCharge) {
                Log.d("XSDK", "qrcode h5 pay begin check order for coin charge...");
                OrderQueryApi.queryOrderStatus(user.getUid(), orderId, orderCheckCallback);
            } else {
                Log.d("XSDK", "qrcode h5 pay begin check order for game charge...");
                OrderApi.queryOrder(user.getUid(), orderId, orderCheckCallback);
            }
            // The early return keeps the failure notice below for the missing-user and
            // missing-order-id cases only.
            return;
        }

        notifyFailure(errMsg);
    }

    /**
     * The listener is null until startPay stores one, so results that arrive earlier are dropped.
     */
    private void notifyFailure(String msg) {
        if (listener != null) {
            listener.onFailure(msg);
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Queries again the order stored by the last startPay.
     */
    public void retryCheckOrder() {
        checkOrder();
    }
}
