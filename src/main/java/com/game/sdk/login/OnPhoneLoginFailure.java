/*
 * Handles a failed phone login on the UI thread. If its session is still current, it releases the
 * dialog's resources and shows the message as a login tip.
 */
package com.game.sdk.login;

class OnPhoneLoginFailure implements Runnable {
    final PhoneLoginCallback loginCallback;
    final String message;

    OnPhoneLoginFailure(PhoneLoginCallback loginCallback, String message) {
        this.loginCallback = loginCallback;
        this.message = message;
    }

    @Override
    public void run() {
        if (!LoginManager.getInstance().isCurrentSession(loginCallback.sessionId)) return;
        loginCallback.dialog.hideLoading();
        LoginManager.getInstance().showLoginTip(loginCallback.dialog.getContext(), message,
                loginCallback.sessionId);
    }
}
