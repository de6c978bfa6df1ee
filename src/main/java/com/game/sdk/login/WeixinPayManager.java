/*
 * Entry point for WeChat payment. It checks its input and whether WeChat is installed, then hands
 * the order to an H5 flow or an in-app flow. Every failure after the first check reaches
 * listener.onFailure. An empty orderData or a null listener only logs and returns, so no callback
 * fires.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

public class WeixinPayManager {

    private static WeixinPayManager instance;

    /**
     * Creates one shared instance lazily on the first call and returns the same instance
     * afterwards.
     */
    public static WeixinPayManager getInstance() {
        if (instance == null) {
            instance = new WeixinPayManager();
        }
        return instance;
    }

    public void pay(Activity activity, int payType, boolean isCoinCharge, String orderId, String orderData, PageCallback listener) {
        Log.d("XSDK", "weixin pay enter.");
        if (TextUtils.isEmpty(orderData) || listener == null) {
            Log.e("XSDK", "weixin pay failed. orderData and listener can not be null");
            return;
        }

        if (!AppInstallChecker.isWeChatInstalled(activity)) {
            Log.e("XSDK", "weixin not installed.");
            ResourceUtils.showTip(activity, "R.string.ug_weixin_not_installed");

            listener.onFailure("weixin not installed");
            return;
        }

        try {

            // WeixinH5 selects the H5 route, which is the only route that receives isCoinCharge.
            // Every other value uses the in-app route.
            if (payType == Constants.PayType.WeixinH5) {
                Log.d("XSDK", "weixin use h5 pay.");

                WxH5PayManager.getInstance().startH5Pay(activity, isCoinCharge, orderId, orderData, listener);
            } else {
                Log.d("XSDK", "weixin use app pay.");

                WeChatPayManager.getInstance().startPay(activity, orderId, orderData, listener);

            }

        } catch (Exception e) {

            // An exception thrown while either flow is starting becomes a failure callback with
            // the exception message appended.
            listener.onFailure("weixin pay failed with exception:" + e.getMessage());

            Log.e("XSDK", e.getMessage(), e);
        }
    }
}
