/*
 * Turns applyLimit's outcome into the login result. The timer starts only when the ID-card time
 * limit is enabled, which is the same condition under which LoginCheckTask sets a nonzero deadline.
 */
package com.game.sdk.login;

import com.game.sdk.app.GlobalConfig;

class LoginLimitResultHandler implements AgeLimitManager.BooleanCallback {

    final LoginCheckTask checkTask;

    LoginLimitResultHandler(LoginCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void onResult(boolean safe) {
        if (safe) {
            if (GlobalConfig.getInstance().isIdcTimeLimitEnabled()) {
                checkTask.queryCallback.manager.startTimer();
            }
            checkTask.queryCallback.callback.onResult(true);
        } else {
            checkTask.queryCallback.callback.onResult(false);
        }
    }
}
