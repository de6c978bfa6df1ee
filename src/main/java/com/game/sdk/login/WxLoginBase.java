/*
 * Base class for WeChat login. startLogin checks the configured app id and that WeChat is
 * installed, then sends an auth request through the WeChat open SDK. The answer comes back through
 * handleIntent, which hands the intent to the SDK. onWxResponse then routes the result to the
 * stored SessionListener or, on success, passes the auth code to the subclass's handleAuthCode.
 * The callback and a weak activity reference are stored per attempt and read again when the
 * response arrives.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

/**
 * 功能描述: 微信登录基类
 */
public abstract class WxLoginBase {

  /**
   * Static and volatile, so every instance shares one value and a write on one thread is seen on
   * other threads. WxLoginManager sets 1 for a login and WxBindPlugin sets 2 for a bind;
   * WXEntryActivity reads it to pick which of the two gets the WeChat response.
   */
  private static volatile int pendingMode = 1;
  protected IWXAPI wxApi;
  protected WeakReference<Activity> activityRef;

  protected SessionListener loginCallback;

  protected WxLoginBase() {
  }

  public static int getPendingMode() {
    return pendingMode;
  }

  public static void setPendingMode(int mode) {
    WxLoginBase.pendingMode = mode;
  }

  protected void startLogin(Activity activity, SessionListener callback) {
    this.loginCallback = callback;
    // Held weakly so a pending login does not keep the activity alive; verifyAndLogin fails if the
    // activity has been collected.
    this.activityRef = new WeakReference<Activity>(activity);
    try {
      String wxAppId = GlobalConfig.getInstance().getWxAppId();
      if (TextUtils.isEmpty(wxAppId)) {
        ResourceUtils.showToast(activity, "R.string.ug_wx_appid_empty");
        callback.onFailed(ResourceUtils.getString(activity, "R.string.ug_wx_appid_empty"));
        return;
      }
      // Created and registered once per instance, using the first activity's application context;
      // later attempts reuse it.
      if (wxApi == null) {
        wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), wxAppId);
        wxApi.registerApp(wxAppId);
      }
      if (!wxApi.isWXAppInstalled()) {
        Log.e("XSDK", "weixin is not installed");
        ResourceUtils.showToast(activity, "R.string.ug_wx_not_install");
        callback.onFailed(ResourceUtils.getString(activity, "R.string.ug_wx_not_install"));
        return;
      }
      final SendAuth.Req wxReq = new SendAuth.Req();
      // Requests the user-info scope with a fixed state string. The request only starts the WeChat
      // app; the result comes back later through handleIntent.
      wxReq.scope = "snsapi_userinfo";
      wxReq.state = "xsdk_wx_login";
      wxApi.sendReq(wxReq);
    } catch (Exception e) {
      callback.onFailed("weixin login failed with exception:" + e.getMessage());
      Log.e("XSDK", e.getMessage(), e);
    }
  }

  /**
   * Requires startLogin to have set loginCallback. A success response is cast to SendAuth.Resp to
   * read its code. User cancel maps to onCancel, and every other error code maps to a generic
   * failure.
   */
  public void onWxResponse(BaseResp resp) {
    Log.d("XSDK", "weixin login callback resp:" + resp.errCode + ";msg:" + resp.errStr);
    switch (resp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        final SendAuth.Resp authResp = (SendAuth.Resp) resp;
        verifyAndLogin(authResp.code);
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        loginCallback.onCancel();
        break;
      default:
        loginCallback.onFailed("weixin login failed");
        break;
    }
  }


  private void verifyAndLogin(final String code) {
    final Activity activity = activityRef.get();
    if (activity == null) {
      loginCallback.onFailed("wx verify failed. activity is null");
    } else {
      handleAuthCode(code);
    }
  }


  protected abstract void handleAuthCode(String code);

  /**
   * Returns false when wxApi was never created, which happens when no startLogin call got past the
   * app id check.
   */
  public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
    if (wxApi != null) {
      wxApi.handleIntent(intent, eventHandler);
      return true;
    }
    return false;
  }
}
