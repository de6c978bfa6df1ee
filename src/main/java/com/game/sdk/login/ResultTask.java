/*
 * Main-thread step for a revoke-type failure. It passes the server's response body to
 * RevokeLoginFlow.handleResponse together with the flow's login type, the saved account's own
 * login type and name, and the revoke callback. The plain LoginCallback plays no part in this
 * path.
 */
package com.game.sdk.login;

import org.json.JSONObject;

class ResultTask implements Runnable {
    final TokenLoginCallback outer;
    final int code;
    final String msg;
    /**
     * The JSON body that arrived with the failure, passed on unchanged.
     */
    final JSONObject response;

    ResultTask(
            TokenLoginCallback outer,
            int code,
            String msg,
            JSONObject response) {
        this.outer = outer;
        this.code = code;
        this.msg = msg;
        this.response = response;
    }

    @Override
    public void run() {
        RevokeLoginFlow.handleResponse(
                outer.loginType,
                outer.account.getLoginType(),
                outer.account.getName(),
                code,
                msg,
                response,
                outer.sessionId,
                outer.revokeCallback);
    }
}
