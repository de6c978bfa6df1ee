/*
 * Applies a successful limit query on the UI thread, unless the session or token it was sent for
 * is no longer current.
 */
package com.game.sdk.login;

import android.os.SystemClock;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;

class LoginCheckTask implements Runnable {

    final LoginQueryCallback queryCallback;

    final PayLimitInfo payLimit;

    LoginCheckTask(LoginQueryCallback queryCallback, PayLimitInfo payLimit) {
        this.queryCallback = queryCallback;
        this.payLimit = payLimit;
    }

    @Override
    public void run() {
        if (!LoginManager.getInstance().isCurrentSession(queryCallback.sessionId)
            || !LoginManager.getInstance().isCurrentToken(queryCallback.token)) {
            Log.w("XSDK", "age limit query result dropped. the login or the session it belongs to is already over.");
            return;
        }
        queryCallback.manager.loginSession = payLimit;
        // Without the ID-card time limit the deadline stays 0 and no countdown runs. Otherwise,
        // 1800 seconds left, for example, gives a deadline 1,800,000 ms after the current clock.
        queryCallback.manager.blockEndTime = GlobalConfig.getInstance().isIdcTimeLimitEnabled() ? SystemClock
            .elapsedRealtime() + payLimit.getLimitLeftSeconds() * 1000L : 0;
        queryCallback.manager.applyLimit(RealNameTipType.LOGIN_BLOCKED, new LoginLimitResultHandler(this));
    }
}
