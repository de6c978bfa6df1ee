/*
 * Receives the phone-login API result and posts a matching runnable to the dialog activity's UI
 * thread. Each runnable carries the dialog, the session id taken at request time and the phone
 * number.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

import org.json.JSONObject;

class PhoneLoginCallback implements ResultCallback<UUser> {

    final LoginDialog dialog;
    final long sessionId;
    final String phone;

    PhoneLoginCallback(LoginDialog dialog, long sessionId, String phone) {
        this.dialog = dialog;
        this.sessionId = sessionId;
        this.phone = phone;
    }

    @Override
    public void onFailure(int code, String message) {
        Log.e("XSDK", "sdk phone login failed. code:" + code + ";msg:" + message);

        dialog.activity.runOnUiThread(new OnPhoneLoginFailure(this, message));
    }

    @Override
    public void onFailureWithResponse(int code, String message, JSONObject body) {
        // Only revoke codes take the revoke flow. Any other code is reported as an ordinary
        // failure with code 1, which is only logged, and the body is dropped.
        if (!RevokeLoginFlow.isRevokeCode(code)) {
            onFailure(1, message);
            return;
        }
        dialog.activity.runOnUiThread(new OnPhoneLoginError(this, code, message, body));
    }

    @Override
    public void onSuccess(UUser user) {
        Log.d("XSDK", "sdk phone login success");
        dialog.activity.runOnUiThread(new OnPhoneLoginSuccess(this, user));
    }
}
