/*
 * Posted task that passes a revoke-class failure and its response body to handleSilentLoginRevoke, where
 * RevokeLoginFlow decides between decline and failure for the same session.
 */
package com.game.sdk.login;

import org.json.JSONObject;

class FailureWithDataTask implements Runnable {
    final UserLoginCallback callback;
    final int code;
    final String msg;
    final JSONObject data;

    FailureWithDataTask(UserLoginCallback callback, int code, String msg, JSONObject data) {
        this.callback = callback;
        this.code = code;
        this.msg = msg;
        this.data = data;

    }

    @Override
    public void run() {
        callback.loginManager.handleSilentLoginRevoke(code, msg, data, callback.session);
    }
}
