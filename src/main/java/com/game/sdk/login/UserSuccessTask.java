/*
 * Posted task that continues a successful silent login through proceedWithActivityUser with the
 * callback's activity and session.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

class UserSuccessTask implements Runnable {
    final UserLoginCallback callback;
    final UUser user;

    UserSuccessTask(UserLoginCallback callback, UUser user) {
        this.callback = callback;
        this.user = user;

    }

    @Override
    public void run() {
        callback.loginManager.proceedWithActivityUser(callback.activity, user, callback.session);
    }
}
