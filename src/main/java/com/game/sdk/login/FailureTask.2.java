/*
 * Main-thread step for a failed token login. It hands the code and message, with the account,
 * start time and callback held by the TokenLoginCallback, to TokenLoginFlow.dispatchLoginResult.
 */
package com.game.sdk.login;

class FailureTask implements Runnable {
    final TokenLoginCallback outer;
    final int code;
    final String msg;

    FailureTask(TokenLoginCallback tl, int c, String m) {
        this.outer = tl;
        this.code = c;
        this.msg = m;
    }

    @Override
    public void run() {
        TokenLoginCallback tl = outer;
        TokenLoginFlow.dispatchLoginResult(
                tl.account,
                code,
                msg,
                tl.startTime,
                tl.callback);
    }
}
