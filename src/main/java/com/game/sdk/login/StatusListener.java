/*
 * Receives error reports with a code and message, or notification text.
 */
package com.game.sdk.login;

public interface StatusListener {
    void onError(int code, String msg);

    void onNotify(String response);
}
