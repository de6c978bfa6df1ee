package com.game.sdk.service;

/**
 * notified when the user has been logged out
 */
public interface ILogoutListener {

    /**
     * on successfully logged out
     *
     * @param code the logout reason code
     */
    void onLogout(int code);
}
