/*
 * Finishes a successful phone login on the UI thread. It drops results that were already handed
 * over or belong to an old session, and stores the phone number as the user's quick name. It then
 * opens the real-name page or finishes login. Unlike LoginDialog.handleLoginResult, it never
 * offers the phone-bind page.
 */
package com.game.sdk.login;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

class OnPhoneLoginSuccess implements Runnable {
    final PhoneLoginCallback loginCallback;
    final UUser user;

    OnPhoneLoginSuccess(PhoneLoginCallback loginCallback, UUser user) {
        this.loginCallback = loginCallback;
        this.user = user;
    }

    @Override
    public void run() {
        if (loginCallback.dialog.handedOver) {
            Log.w("XSDK", "phone login result ignored. this login is already handed over.");
            return;
        }

        if (!LoginManager.getInstance().isCurrentSession(loginCallback.sessionId)) return;

        loginCallback.dialog.hideLoading();
        user.setQuickName(loginCallback.phone);

        if (!LoginManager.getInstance().handleLoginResult(user, loginCallback.sessionId)) return;

        if (GlobalConfig.getInstance().isIdcLoginEnabled() && user.isNeedRealName()) {
            loginCallback.dialog.addFragment(loginCallback.dialog.realNameFragment);
        } else {
            loginCallback.dialog.finishLogin();
        }
    }
}
