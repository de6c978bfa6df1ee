package com.game.sdk.service;

/**
 * notify the outcome of the sdk init
 */
public interface IInitListener {

    /**
     * Invoked when the sdk init succeeded.
     */
    void onInitSuccess();

    /**
     * Invoked on an init failure.
     *
     * @param code the error code
     * @param msg the error description
     */
    void onInitFailed(int code, String msg);
}
