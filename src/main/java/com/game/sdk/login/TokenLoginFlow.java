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
            long sessionId,
            final LoginCallback callback,
            RevokeLoginFlow.RevokeCallback revokeCallback) {
        String deviceId = DeviceIdUtils.getDeviceId(context);
        AccountApi.autoLogin(
                account.getLoginType(),
                account.getUid(),
                account.getToken(),
                deviceId,
                new TokenLoginCallback(callback, account, sessionId, loginType, revokeCallback));
    }

    static void dispatchLoginResult(
            AccountStore.Account account,
            int code,
            String msg,
            long sessionId,
            LoginCallback callback) {
        // Code 5 first drops the stored token for this uid, then passes msg to onTokenInvalid.
        if (code == 5) {
            AccountStore.getInstance().invalidateToken(account.getUid());
            callback.onTokenInvalid(msg, sessionId);
            return;
        }
        // Code 2 goes to onCodeFailure. Every other code goes to onError, including the 1 that
        // TokenLoginCallback substitutes for non-revoke failures.
        if (code == 2) {
            callback.onCodeFailure(code, msg, sessionId);
            return;
        }
        callback.onError(code, msg, sessionId);
    }

    public interface LoginCallback {
        void onSuccess(UUser userInfo, long sessionId);

        void onError(int code, String msg, long sessionId);

        void onTokenInvalid(String msg, long sessionId);

        void onCodeFailure(int code, String msg, long sessionId);

        /**
         * TokenLoginCallback posts every outcome through this before any other LoginCallback
         * method runs.
         */
        void runOnMainThread(Runnable runnable);
    }
}
