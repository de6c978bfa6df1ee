/*
 * QQ login variant that binds the QQ account through AccountApi.bindQq. login saves the app id,
 * registers activityResultListener with ActivityLifecycleManager, and then starts the QQ flow in
 * QQLoginBase. The registration must come first because the QQ result returns through the host
 * Activity's onActivityResult. fetchUserInfo later sends the token, openId and saved app id to the
 * server, and delivers the outcome to the base's callback on the main thread.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

public class QQLoginPlugin extends QQLoginBase {
    private static QQLoginPlugin instance;
    private String appId;

    /**
     * Forwards only onActivityResult from the host Activity to QQLoginBase.onActivityResult, which
     * filters for the QQ request codes.
     */
    private ActivityLifecycleHandler activityResultListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.d("XSDK", "QQBindPlugin::onActivityResult called");
            QQLoginPlugin.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    public static QQLoginPlugin getInstance() {
        if (instance == null) {
            instance = new QQLoginPlugin();
        }
        return instance;
    }

    @Override
    protected void resetLoginState() {
        // Called by the base after a failure, a cancel or a missing QQ app, and here once the bind
        // request has answered. It stops the forwarding registered in login.
        ActivityLifecycleManager.getInstance().removeListener(QQLoginPlugin.class.getName());
    }

    public void login(Activity activity, String appId, UserCallback2 loginCallback) {
        this.appId = appId;
        // Keyed by class name, so repeated logins replace the listener instead of adding another.
        ActivityLifecycleManager.getInstance().addListener(QQLoginPlugin.class.getName(), activityResultListener);
        super.startQqLogin(activity, loginCallback);
    }

    @Override
    protected void fetchUserInfo(String token, final String openId) {
        AccountApi.bindQq(token, openId, appId, new ResultCallback<UUser>() {
            @Override
            public void onFailure(final int errorCode, final String errMsg) {
                // Posting to the main looper delivers results on the UI thread, whatever thread
                // AccountApi calls back on. callback is checked when the Runnable runs, not when
                // it is posted.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        resetLoginState();
                        if (callback != null) {
                            callback.onError(errMsg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final UUser data) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        resetLoginState();
                        if (callback != null) {
                            callback.onUserLoaded(data);
                        }
                    }
                });

            }
        });
    }
}
