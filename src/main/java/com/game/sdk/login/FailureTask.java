/*
 * Posted task that fails the login with login type 3; failLogin ignores it when the callback's
 * session is over.
 */
package com.game.sdk.login;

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
        callback.loginManager.failLogin(3, code, msg, callback.session);
    }
}
