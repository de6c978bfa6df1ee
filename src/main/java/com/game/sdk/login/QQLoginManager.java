/*
 * Singleton that finishes a QQ login on the SDK's own server. After the inherited flow supplies an
 * access token and openId, fetchUserInfo sends them with the device id to AccountApi.qqLogin. Both
 * the failure message and the loaded user are posted to the main looper before reaching the
 * inherited callback, so QQLoginCallback is always invoked on the main thread.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.data.UUser;

/**
 * 功能描述: QQ的登录
 */
public class QQLoginManager extends QQLoginBase {

  private static QQLoginManager instance;

  public static QQLoginManager getInstance() {
    if (instance == null) {
      instance = new QQLoginManager();
    }
    return instance;
  }


  /**
   * Forwards only onActivityResult from the host Activity to QQLoginBase.onActivityResult, which
   * filters for the QQ request codes.
   */
  private ActivityLifecycleHandler activityResultListener = new ActivityLifecycleAdapter() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      QQLoginManager.this.onActivityResult(requestCode, resultCode, data);
    }
  };

  @Override
  protected void resetLoginState() {
    ActivityLifecycleManager.getInstance().removeListener(QQLoginManager.class.getName());
  }

  @Override
  public void startQqLogin(Activity activity, final QQLoginCallback callback) {
    // The QQ result returns through the host Activity's onActivityResult, so the forwarding is
    // registered before the flow starts; keyed by class name, a repeated login replaces it.
    ActivityLifecycleManager.getInstance().addListener(QQLoginManager.class.getName(), activityResultListener);
    super.startQqLogin(activity, callback);
  }

  @Override
  protected void fetchUserInfo(String accessToken, String openId) {
    final Activity activity = activityRef.get();
    String deviceId = DeviceIdUtils.getDeviceId(activity);
    AccountApi.qqLogin(deviceId, accessToken, openId, new ResultCallback<UUser>() {
      @Override
      public void onFailure(final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The callback is read when the posted runnable runs, not when the reply arrives. It
            // is skipped if it has been cleared by then.
            QQLoginCallback cb = callback;
            if (cb != null) {
              cb.onError(msg);
            }
          }
        });
      }

      @Override
      public void onSuccess(final UUser user) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            QQLoginCallback cb = callback;
            if (cb != null) {
              cb.onUserLoaded(user);
            }
          }
        });

      }
    });
  }
}
