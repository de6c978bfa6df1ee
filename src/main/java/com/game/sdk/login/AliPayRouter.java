/*
 * Chooses the H5 or app Alipay flow from the pay type and forwards the order data and
 * callback to the matching manager.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;

/**
 * 支付宝支付路由：payType == 7 (AlipayH5) 时用 H5 支付，否则用 app 支付。
 */
public class AliPayRouter {

    private static AliPayRouter instance;

    private AliPayRouter() {
    }

    public static AliPayRouter getInstance() {
        if (instance == null) {
            instance = new AliPayRouter();
        }
        return instance;
    }

    public void pay(Activity activity, int payType, boolean isCoinCharge, String orderId, String orderInfo, PageCallback callback) {
        // Only pay type AlipayH5 takes the H5 path, which also receives the coin-charge flag. Every
        // other value goes to app pay, which still receives orderId.
        if (payType == Constants.PayType.AlipayH5) {
            Log.d("XSDK", "ali pay use h5 pay.");
            AliPayH5Manager.getInstance().startAliPayH5(activity, isCoinCharge, orderId, orderInfo, callback);
        } else {
            Log.d("XSDK", "ali pay use app pay.");
            AliPayManager.getInstance().payWithAlipay(activity, orderId, orderInfo, callback);
        }
    }
}
