/*
 * Drives QQ login through the Tencent SDK and leaves the server step to subclasses. startQqLogin
 * stores the callback and a weak reference to the activity, creates the Tencent instance once, and
 * launches login with uiListener. The SDK's answer arrives through onActivityResult, which the
 * subclass must feed from the host Activity. uiListener then either extracts the access token and
 * openid and calls fetchUserInfo, or reports failure or cancel to callback. In the failure and
 * cancel cases it also calls resetLoginState so the subclass can undo its setup.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class QQLoginBase {
    /**
     * Weak, so a pending login does not keep the activity alive.
     */
    protected WeakReference<Activity> activityRef;
    protected QQLoginCallback callback;
    protected Tencent tencent;

    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {

            // The three getString calls sit inside the try, so a missing key ends in
            // callback.onError and resetLoginState. The cast comes before the try, so a
            // non-object result is not caught here.
            JSONObject json = (JSONObject) response;

            String token;
            String expires;
            String openId;

            Log.d("XSDK", "qq login complete.");

            try {
                token = json.getString("access_token");
                expires = json.getString("expires_in");
                openId = json.getString("openid");

                // The credentials are stored on the Tencent instance only when all three are
                // non-empty.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                    tencent.setAccessToken(token, expires);
                    tencent.setOpenId(openId);
                }

                checkActivityThenFetch(token, openId);
            } catch (Exception e) {
                Log.logThrowable(e);
                if (callback != null) {
                    callback.onError("qq auth failed." + e.getMessage());
                }

                resetLoginState();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.e("XSDK", "qq login error:" + uiError.toString());

            if (callback != null) {
                callback.onError(uiError.errorMessage);
            }

            resetLoginState();
        }

        @Override
        public void onCancel() {
            Log.e("XSDK", "qq login canceled");

            if (callback != null) {
                callback.onCancel();
            }

            resetLoginState();
        }

        // Only logged; a warning neither ends the flow nor calls resetLoginState.
        @Override
        public void onWarning(int code) {
            Log.w("XSDK", "qq login warning..." + code);
        }
    };

    protected abstract void resetLoginState();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("XSDK", "qq login onActivityResult:" + requestCode);
        // QQ SDK request codes
        if (requestCode == 10102 || requestCode == 11101) {
            // Only the two QQ request codes reach the QQ SDK; results meant for other handlers are
            // ignored here.
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

    public void startQqLogin(Activity activity, QQLoginCallback loginCallback) {
        this.callback = loginCallback;
        this.activityRef = new WeakReference<>(activity);

        Tencent.setIsPermissionGranted(true, Build.MODEL);

        // Created once per object with the configured QQ app id and reused by later logins.
        if (tencent == null) {
            tencent = Tencent.createInstance(GlobalConfig.getInstance().getQqAppId(),
                    activity.getApplicationContext());
        }
        Tencent.resetTargetAppInfoCache();
        // When QQ is missing, the user sees a toast and the callback gets the same localized
        // message. The flow then ends before tencent.login.
        if (!tencent.isQQInstalled(activity)) {
            Log.e("XSDK", "qq is not installed");
            ResourceUtils.showToast(activity, "R.string.ug_qq_not_installed");
            loginCallback.onError(ResourceUtils.getString(activity, "R.string.ug_qq_not_installed"));
            resetLoginState();
            return;
        }

        tencent.login(activity, "all", uiListener);
    }

    private void checkActivityThenFetch(String token, String openId) {
        Activity activity = activityRef.get();
        if (activity == null) {
            Log.e("XSDK", "qq verify failed. activity is null");
            if (callback != null) {
                callback.onError("qq verify failed. activity is null");
            }
            resetLoginState();
            return;
        }

        fetchUserInfo(token, openId);
    }

    protected abstract void fetchUserInfo(String token, String openId);
}
