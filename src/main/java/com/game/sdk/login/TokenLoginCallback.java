/*
 * Receives the autoLogin result and moves every outcome onto the thread chosen by
 * LoginCallback.runOnMainThread. It keeps the context it was built with (account, session id,
 * login type and both callbacks) in fields that the task objects read directly.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

import org.json.JSONObject;

class TokenLoginCallback
        implements ResultCallback<UUser> {
    final TokenLoginFlow.LoginCallback callback;
    final AccountStore.Account account;
    final long sessionId;
    final RevokeLoginFlow.LoginType loginType;
    final RevokeLoginFlow.RevokeCallback revokeCallback;

    TokenLoginCallback(
            TokenLoginFlow.LoginCallback callback,
            AccountStore.Account account,
            long sessionId,
            RevokeLoginFlow.LoginType loginType,
            RevokeLoginFlow.RevokeCallback revokeCallback) {
        this.callback = callback;
        this.account = account;
        this.sessionId = sessionId;
        this.loginType = loginType;
        this.revokeCallback = revokeCallback;
    }

    @Override
    public void onFailure(int code, String msg) {
        // Any code arriving here ends in TokenLoginFlow.dispatchLoginResult.
        Log.d("XSDK", "saved token login failed. code:" + code + "; msg:" + msg);
        callback.runOnMainThread(new FailureTask(this, code, msg));
    }

    @Override
    public void onFailureWithResponse(int code, String msg, JSONObject response) {
        // Only codes that RevokeLoginFlow.isRevokeCode accepts keep the response body and take the
        // revoke path. Any other code is collapsed to 1, which dispatchLoginResult reports through
        // onError.
        if (!RevokeLoginFlow.isRevokeCode(code)) {
            onFailure(1, msg);
            return;
        }
        callback.runOnMainThread(new ResultTask(this, code, msg, response));
    }

    @Override
    public void onSuccess(UUser userInfo) {
        callback.runOnMainThread(new SuccessTask(this, userInfo));
    }

    /**
     * Main-thread step for a failed token login. It hands the code and message, with the account,
     * session id and callback held by the TokenLoginCallback, to
     * TokenLoginFlow.dispatchLoginResult.
     */
    static class FailureTask implements Runnable {
        final TokenLoginCallback outer;
        final int code;
        final String msg;

        FailureTask(TokenLoginCallback outer, int code, String msg) {
            this.outer = outer;
            this.code = code;
            this.msg = msg;
        }

        @Override
        public void run() {
            TokenLoginFlow.dispatchLoginResult(
                    outer.account,
                    code,
                    msg,
                    outer.sessionId,
                    outer.callback);
        }
    }
}
