package com.game.sdk.service.login;

import com.game.sdk.data.UUser;

/**
 * notify the outcome of a login
 */
public interface ILoginListener {

    /**
     * Invoked when the login succeeded.
     *
     * @param user the logged in user
     */
    void onLoginSuccess(UUser user);

    /**
     * Invoked on a login failure.
     *
     * @param code the error code
     * @param msg the error description
     */
    void onLoginFailed(int code, String msg);
}
