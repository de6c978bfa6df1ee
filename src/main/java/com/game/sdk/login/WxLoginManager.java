/*
 * Runs a WeChat-style login through the WxLoginBase flow. login sets pending mode 1 before
 * starting the base login. handleAuthCode exchanges the received auth code, together with the
 * device id, for a user through AccountApi. Both outcomes are posted to the main thread before
 * they reach loginCallback.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.data.UUser;

public class WxLoginManager extends WxLoginBase {

    private static WxLoginManager instance;

    public static WxLoginManager getInstance() {
        if (instance == null) {
            instance = new WxLoginManager();
        }
        return instance;
    }

    public void login(Activity act, SessionListener listener) {
        setPendingMode(1);
        super.startLogin(act, listener);
    }

    @Override
    protected void handleAuthCode(String authCode) {
        String deviceId = DeviceIdUtils.getDeviceId(activityRef.get());
        AccountApi.weChatLogin(deviceId, authCode, new ResultCallback<UUser>() {

            @Override
            public void onFailure(int code, final String msg) {
                // Posting through a main-looper Handler runs loginCallback on the UI thread,
                // whatever thread AccountApi calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        loginCallback.onFailed(msg);
                    }
                });
            }

            @Override
            public void onSuccess(final UUser result) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        loginCallback.onSuccess(result);
                    }
                });
            }
        });
    }

}
