package com.game.sdk.service;

/**
 * all kinds of event may occur during the user center
 */
public interface IUserCenterListener {
    /**
     * user center quitted
     * @param closeReason why it closed, one of Constants.UserCenterCloseReason
     */
    void onUserCenterClosed(int closeReason);

    /**
     * user center is opened
     */
    void onUserCenterOpened();

    /**
     * failed to open user center
     *
     * @param errCode the error code
     * @param errMsg the error description
     */
    void onUserCenterOpenFailed(int errCode, String errMsg);
}
