/*
 * Holds the context of one login limit query: the session id and token at send time, which
 * LoginCheckTask and LoginQueryFailTask use to drop stale answers, and whether one automatic retry
 * remains. Both outcomes move to the UI thread through the manager's uiRunner and its current
 * activity.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

class LoginQueryCallback implements ResultCallback<PayLimitInfo> {

    final AgeLimitManager manager;

    final long sessionId;

    final String token;

    final AgeLimitManager.LimitCallback callback;

    final boolean canRetry;

    LoginQueryCallback(AgeLimitManager manager, long sessionId, String token, AgeLimitManager.LimitCallback callback,
        boolean canRetry) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.token = token;
        this.callback = callback;
        this.canRetry = canRetry;
    }

    @Override
    public void onFailure(int errorCode, String msg) {
        Log.e("XSDK", "AgeLimitManager doStartGame failed. code:" + errorCode + ";msg:" + msg);
        manager.uiRunner.runOnUi(manager.activity, new LoginQueryFailTask(this, errorCode));
    }

    @Override
    public void onSuccess(PayLimitInfo result) {
        manager.uiRunner.runOnUi(manager.activity, new LoginCheckTask(this, result));
    }
}
