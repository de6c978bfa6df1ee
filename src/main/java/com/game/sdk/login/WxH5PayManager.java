/*
 * Launches a WeChat H5 payment page for one order, then checks that order's status on the server
 * and reports the outcome to a PageCallback. startH5Pay must run first: it stores the callback,
 * order id and charge kind in the singleton. checkOrder and checkOrderAgain read those fields to
 * choose a query API. Both query APIs report into the shared checkCallback, which turns the server
 * reply into notifySuccess or notifyFailure.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.game.sdk.service.pay.weixin.h5.WXH5Activity;

import org.json.JSONObject;

/**
 * 功能描述: 微信H5
 */
public class WxH5PayManager {

  /**
   * Both query paths share this callback. A transport failure and a reply with any status other
   * than 3 both end as a failure, so only status 3 reaches onSuccess.
   */
  private ResultCallback<OrderStatus> checkCallback = new ResultCallback<OrderStatus>() {
    @Override
    public void onFailure(int code, String msg) {
      notifyFailure("order check failed");
    }

    @Override
    public void onSuccess(OrderStatus response) {
      if (response.getStatus() == 3) {
        notifySuccess();
      } else {
        notifyFailure("order check result: not success");
      }
    }
  };

  private PageCallback callback;
  private String orderId;
  private boolean coinCharge;
  private static WxH5PayManager instance;

  /**
   * Created lazily without synchronization. Every order shares this one instance, so a new
   * startH5Pay replaces the callback, order id and charge kind of the previous order.
   */
  public static WxH5PayManager getInstance() {
    if (instance == null) {
      instance = new WxH5PayManager();
    }
    return instance;
  }

  /**
   * Reads the field once into a local so the null check and the call see the same callback. With
   * no callback set, the message is dropped.
   */
  private void notifyFailure(String msg) {
    PageCallback cb = callback;
    if (cb != null) {
      cb.onFailure(msg);
    }
  }

  private void notifySuccess() {
    PageCallback cb = callback;
    if (cb != null) {
      cb.onSuccess();
    }
  }

  /**
   * Checks run in order: a missing logged-in user, then an empty order id, each ending in an
   * immediate failure. Otherwise coinCharge picks the API; for example, true sends the uid and
   * orderId to OrderQueryApi.queryOrderStatus. The answer arrives later in checkCallback.
   */
  public void checkOrder() {
    UUser user = LoginManager.getInstance().getCurrentUser();
    String msg = null;
    if (user == null) {
      Log.e("XSDK", "checkOrder failed. user is not exists. not login ? ");
      msg = "user not login";
    } else if (TextUtils.isEmpty(orderId)) {
      msg = "current order id is not exists";
    } else if (coinCharge) {
      Log.d("XSDK", "wx h5 pay begin check order for coin charge...");
      OrderQueryApi.queryOrderStatus(user.getUid(), orderId, checkCallback);
    } else {
      Log.d("XSDK", "wx h5 pay begin check order for game charge...");
      OrderApi.queryOrder(user.getUid(), orderId, checkCallback);
    }
    if (msg != null) {
      notifyFailure(msg);
    }
  }

  public void startH5Pay(Activity activity, boolean coinCharge, String orderId, String params,
      PageCallback callback) {
    try {
      // These are saved before the params are parsed, so even a malformed request leaves them set
      // for a later checkOrder.
      this.callback = callback;
      this.orderId = orderId;
      this.coinCharge = coinCharge;
      // A params string that is not JSON throws here and is reported by the catch below. Missing
      // keys become empty strings instead of throwing.
      JSONObject json = new JSONObject(params);
      String url = json.optString("webUrl", "");
      String referUrl = json.optString("referUrl", "");
      String redirectUrl = json.optString("redirectUrl", "");
      if (TextUtils.isEmpty(url) || TextUtils.isEmpty(referUrl) || TextUtils.isEmpty(redirectUrl)) {
        Log.e("XSDK", "wx h5 pay failed. url/redirectUrl/referUrl can not be null");
        // Validation failures and exception failures go straight to the passed callback, not
        // through notifyFailure.
        callback.onFailure("wx h5 pay failed. url/redirectUrl/referUrl can not be null");
      } else {
        Intent intent = new Intent(activity, WXH5Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("orderID", orderId);
        intent.putExtra("url", url);
        intent.putExtra("referer", referUrl);
        // The platform query is appended to the redirect target before it is handed to the payment
        // page.
        intent.putExtra("redirectUrl", redirectUrl + "?platform=android");
        activity.startActivity(intent);
      }
    } catch (Exception e) {
      callback.onFailure("wx h5 pay failed with exception:" + e.getMessage());
      Log.e("XSDK", e.getMessage(), e);
    }
  }

  public void checkOrderAgain() {
    checkOrder();
  }


}
