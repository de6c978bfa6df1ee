/*
 * Runs a WeChat payment for an order the server prepared. startPay parses the order JSON into a
 * PayReq, creates and registers the IWXAPI on first use, and sends the request. The payment result
 * comes back later through onPayResult, which maps the response code onto the PageCallback saved
 * by the latest startPay, so onPayResult must not come before a startPay. handleResponse lets the
 * WeChat callback entry hand its Intent to the same api, and it reports false while no api exists
 * yet.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;

import com.game.sdk.common.log.Log;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatPayManager {
    private static WeChatPayManager instance;
    private IWXAPI api;
    private PageCallback callback;

    private boolean registered = false;

    private WeChatPayManager() {

    }

    public static WeChatPayManager getInstance() {
        if (instance == null) {
            instance = new WeChatPayManager();
        }
        return instance;
    }

    /**
     * Every key is read with getString, so a missing key or invalid JSON makes it log and return
     * null. The JSON key is "timestamp" while the field is timeStamp.
     */
    private PayReq parsePayRequest(String dataStr) {
        try {
            JSONObject data = new JSONObject(dataStr);
            PayReq req = new PayReq();
            req.appId = data.getString("appId");
            req.partnerId = data.getString("partnerId");
            req.prepayId = data.getString("prepayId");
            req.packageValue = data.getString("packageValue");
            req.nonceStr = data.getString("nonceStr");
            req.timeStamp = data.getString("timestamp");
            req.sign = data.getString("sign");
            return req;
        } catch (Exception e) {
            Log.e("XSDK", "parse weixin pay request failed.", e);
            return null;
        }
    }

    public void startPay(Activity activity, String orderId, String reqData, PageCallback callback) {
        this.callback = callback;

        try {
            PayReq req = parsePayRequest(reqData);
            if (req == null) {
                Log.e("XSDK", "weixin pay failed. parse order data failed.");
                callback.onFailure("parse order data failed");
                return;
            }

            // The api is created and registered once, with the appId of the first parsed order,
            // and later calls reuse it.
            if (!registered) {
                registered = true;
                api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), req.appId);
                api.registerApp(req.appId);
            }
            api.sendReq(req);

        } catch (Exception e) {
            callback.onFailure("weixin pay failed with exception:" + e.getMessage());
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    /**
     * ERR_OK maps to onSuccess, ERR_USER_CANCEL maps to onCancel, and every other code maps to
     * onFailure.
     */
    public void onPayResult(BaseResp resp) {
        Log.d("XSDK", "weixin pay callback resp:" + resp.errCode + ";msg:" + resp.errStr);

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                callback.onSuccess();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callback.onCancel();
                break;
            default:
                callback.onFailure("weixin pay failed");
                break;
        }
    }

    public boolean handleResponse(Intent intent, IWXAPIEventHandler handler) {
        if (api != null) {
            api.handleIntent(intent, handler);
            return true;
        }
        return false;
    }
}
