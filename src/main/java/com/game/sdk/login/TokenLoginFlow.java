/*
 * Starts a saved-token login and routes its outcome. startTokenLogin sends the stored account's
 * login type, uid and token plus this device's id through AccountApi.autoLogin. The reply is
 * handled by a TokenLoginCallback, which posts SuccessTask, FailureTask or ResultTask through
 * runOnMainThread. dispatchLoginResult then maps a failure code onto one LoginCallback method.
 */
package com.game.sdk.login;

import android.content.Context;

import com.game.sdk.data.UUser;

public final class TokenLoginFlow {
    public static void startTokenLogin(
            Context context,
            RevokeLoginFlow.LoginType loginType,
            AccountStore.Account account,
            long startTime,
            final LoginCallback callback,
            RevokeLoginFlow.RevokeCallback revokeCallback) {
        String deviceId = DeviceIdUtils.getDeviceId(context);
        AccountApi.autoLogin(
                account.getLoginType(),
                account.getUid(),
                account.getToken(),
                deviceId,
                new TokenLoginCallback(callback, account, startTime, loginType, revokeCallback));
    }

    static void dispatchLoginResult(
            AccountStore.Account account,
            int code,
            String msg,
            long startTime,
            LoginCallback callback) {
        // Code 5 first drops the stored token for this uid, then passes msg as the token argument
        // of onTokenReceived.
        if (code == 5) {
            AccountStore.getInstance().invalidateToken(account.getUid());
            callback.onTokenReceived(msg, startTime);
            return;
        }
        // Code 2 goes to onCodeFailure. Every other code goes to onError, including the 1 that
        // TokenLoginCallback substitutes for non-revoke failures.
        if (code == 2) {
            callback.onCodeFailure(code, msg, startTime);
            return;
        }
        callback.onError(code, msg, startTime);
    }

    public interface LoginCallback {
        void onSuccess(UUser userInfo, long startTime);

        void onError(int code, String msg, long startTime);

        void onTokenReceived(String token, long startTime);

        void onCodeFailure(int code, String msg, long startTime);

        /**
         * TokenLoginCallback posts every outcome through this before any other LoginCallback
         * method runs.
         */
        void runOnMainThread(Runnable runnable);
    }
}
