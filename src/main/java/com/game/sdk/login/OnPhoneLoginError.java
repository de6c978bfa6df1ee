/*
 * Handles a phone-login response that carries a revoke code, on the UI thread. For the current
 * session only, it releases the dialog's resources. It then passes the code, message, body and
 * phone to RevokeLoginFlow with login type NORMAL and the phone request type, using the dialog as
 * the outcome callback.
 */
package com.game.sdk.login;

import com.game.sdk.common.constants.Constants;

import org.json.JSONObject;

class OnPhoneLoginError implements Runnable {
    final PhoneLoginCallback loginCallback;
    final int code;
    final String message;
    final JSONObject body;

    OnPhoneLoginError(PhoneLoginCallback loginCallback, int code, String message, JSONObject body) {
        this.loginCallback = loginCallback;
        this.code = code;
        this.message = message;
        this.body = body;
    }

    @Override
    public void run() {
        if (!LoginManager.getInstance().isCurrentSession(loginCallback.sessionId)) return;
        loginCallback.dialog.hideLoading();
        RevokeLoginFlow.handleResponse(RevokeLoginFlow.LoginType.NORMAL, Constants.LoginType.Phone,
                loginCallback.phone, code, message, body, loginCallback.sessionId, loginCallback.dialog);
    }
}
