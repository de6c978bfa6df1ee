/*
 * Main-thread step for a successful token login: it copies the saved account's name onto the
 * returned user as its quick name, then reports onSuccess with the session id the login started
 * with.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

class SuccessTask implements Runnable {
    final TokenLoginCallback outer;
    final UUser user;

    SuccessTask(TokenLoginCallback outer, UUser user) {
        this.outer = outer;
        this.user = user;
    }

    @Override
    public void run() {
        user.setQuickName(outer.account.getName());
        outer.callback.onSuccess(user, outer.sessionId);
    }
}
