package com.game.sdk.service;

/**
 * notify the outcome of a role data submit
 */
public interface ISubmitRoleListener {
    /**
     * Invoked when data submit succeeded.
     */
    void onSubmitRoleSuccess();

    /**
     * Invoked on a data submit failure.
     *
     * @param errCode the error code
     * @param errMsg the error description
     */
    void onSubmitRoleFailed(final int errCode, String errMsg);
}
