package com.game.sdk.login;

import com.game.sdk.data.UUser;

/**
 * Login session callback.
 */
public interface SessionListener {
    /**
     * Called when the login succeeded.
     * @param userInfo      Logged in user information.
     ***/
    public void onSuccess(UUser userInfo);

    /**
     * Callback was used for cancel login session action.
     */
    public void onCancel();

    /**
     * Error callback.
     * @param msg       Target error message.
     */
    public void onFailed(String msg);
}
