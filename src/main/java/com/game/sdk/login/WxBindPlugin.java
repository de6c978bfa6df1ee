/*
 * Account-binding variant of the WeChat login flow built on WxLoginBase. bind stores the uid, sets
 * the shared pending mode and starts the base flow. handleAuthCode then sends the returned code,
 * together with that uid, to AccountApi.bindWeChat. The server result is posted to the main
 * thread and delivered to loginCallback.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.data.UUser;

public class WxBindPlugin extends WxLoginBase {
    private static WxBindPlugin instance;

    private String uid;

    public static WxBindPlugin getInstance() {
        if (instance == null) {
            instance = new WxBindPlugin();
        }
        return instance;
    }

    public void bind(Activity activity, String uid, SessionListener loginCallback) {
        // Stored before the flow starts because handleAuthCode reads it when the code arrives. A
        // second bind before then overwrites it.
        this.uid = uid;

        // setPendingMode is static, so it applies to the base class as a whole, not to this
        // instance alone.
        WxLoginBase.setPendingMode(2);

        super.startLogin(activity, loginCallback);
    }

    @Override
    protected void handleAuthCode(String code) {
        AccountApi
                .bindWeChat(code, uid, new ResultCallback<UUser>() {
                    @Override
                    public void onFailure(final int errorCode, final String errMsg) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loginCallback.onFailed(errMsg);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final UUser userInfo) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loginCallback.onSuccess(userInfo);
                            }
                        });
                    }
                });

    }
}
