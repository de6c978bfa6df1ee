/*
 * Handles a failed login limit query on the UI thread, and drops it if the session or token has
 * changed since it was sent.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

class LoginQueryFailTask implements Runnable {

    final LoginQueryCallback queryCallback;

    final int errorCode;

    LoginQueryFailTask(LoginQueryCallback queryCallback, int errorCode) {
        this.queryCallback = queryCallback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (!LoginManager.getInstance().isCurrentSession(queryCallback.sessionId)
            || !LoginManager.getInstance().isCurrentToken(queryCallback.token)) {
            Log.w("XSDK", "age limit query failure dropped. the login or the session it belongs to is already over.");
            return;
        }
        // Code 5 ends the flow with no retry and no call to the callback.
        if (errorCode == 5) {
            Log.w("XSDK", "age limit query rejected the token of the session. no retry.");
        } else if (queryCallback.canRetry) {
            Log.w("XSDK", "age limit query failed. retry once.");
            // The retry is sent with canRetry false, so a second failure reaches the branch below.
            queryCallback.manager.queryLimitAndRun(queryCallback.callback, false, queryCallback.sessionId);
        } else {
            // The caller gets false first; the retry dialog can later produce true from a fresh
            // query.
            queryCallback.callback.onResult(false);
            queryCallback.manager.retryLimitQuery(queryCallback.callback, queryCallback.sessionId);
        }
    }
}
