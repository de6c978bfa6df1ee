/*
 * QQ login variant that binds the QQ account through AccountApi.bindQq. bind saves the uid,
 * registers activityResultListener with ActivityLifecycleManager, and then starts the QQ flow in
 * QQLoginBase. The registration must come first because the QQ result returns through the host
 * Activity's onActivityResult. fetchUserInfo later sends the token, openId and saved uid to the
 * server, and delivers the outcome to the base's callback on the main thread.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

public class QQBindPlugin extends QQLoginBase {
    private static QQBindPlugin instance;
    private String uid;

    /**
     * Forwards only onActivityResult from the host Activity to QQLoginBase.onActivityResult, which
     * filters for the QQ request codes.
     */
    private ActivityLifecycleHandler activityResultListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.d("XSDK", "QQBindPlugin::onActivityResult called");
            QQBindPlugin.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    public static QQBindPlugin getInstance() {
        if (instance == null) {
            instance = new QQBindPlugin();
        }
        return instance;
    }

    @Override
    protected void resetLoginState() {
        // Called by the base after a failure, a cancel or a missing QQ app, and here once the bind
        // request has answered. It stops the forwarding registered in bind.
        ActivityLifecycleManager.getInstance().removeListener(QQBindPlugin.class.getName());
    }

    public void bind(Activity activity, String uid, QQLoginCallback loginCallback) {
        this.uid = uid;
        // Keyed by class name, so repeated binds replace the listener instead of adding another.
        ActivityLifecycleManager.getInstance().addListener(QQBindPlugin.class.getName(), activityResultListener);
        super.startQqLogin(activity, loginCallback);
    }

    @Override
    protected void fetchUserInfo(String token, final String openId) {
        AccountApi.bindQq(token, openId, uid, new ResultCallback<UUser>() {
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
