/*
 * Carries silent-login results from AccountApi back to LoginManager. Each result is wrapped in a
 * task that holds this callback, so the task can read the manager, activity and session, and is
 * posted through RevokeLoginFlow.post. The session fixed at construction lets the manager drop
 * replies from a login that has already ended.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.data.UUser;

import org.json.JSONObject;

class UserLoginCallback implements ResultCallback<UUser> {
    final LoginManager loginManager;
    final Activity activity;
    final long session;

    UserLoginCallback(LoginManager loginManager, Activity activity, long session) {
        this.loginManager = loginManager;
        this.activity = activity;
        this.session = session;

    }

    @Override
    public void onFailure(final int code, final String msg) {
        RevokeLoginFlow.post(new FailureTask(this, code, msg));
    }

    @Override
    public void onSuccess(final UUser user) {
        RevokeLoginFlow.post(new UserSuccessTask(this, user));
    }

    /**
     * 撤销类错误码在主线程上连同响应主体一起处理，
     * 其他错误码按普通失败处理。
     */
    @Override
    public void onFailureWithResponse(final int code, final String msg, final JSONObject data) {
        // Non-revoke codes become a plain failure with their own code.
        if (!RevokeLoginFlow.isRevokeCode(code)) {
            onFailure(code, msg);
            return;
        }
        RevokeLoginFlow.post(new FailureWithDataTask(this, code, msg, data));
    }

}
