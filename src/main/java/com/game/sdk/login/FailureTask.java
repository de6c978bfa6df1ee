/*
 * Posted task that fails the login with the silent login type; failLogin ignores it when the
 * callback's session is over.
 */
package com.game.sdk.login;

import com.game.sdk.common.constants.Constants;

class FailureTask implements Runnable {
    final UserLoginCallback callback;
    final int code;
    final String msg;

    FailureTask(UserLoginCallback callback, int code, String msg) {
        this.callback = callback;
        this.code = code;
        this.msg = msg;

    }

    @Override
    public void run() {
        callback.loginManager.failLogin(Constants.LoginType.Silent, code, msg, callback.session);
    }
}
