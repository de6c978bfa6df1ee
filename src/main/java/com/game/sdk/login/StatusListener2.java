/*
 * A callback that reports success or failure, with no result data.
 */
package com.game.sdk.login;

public interface StatusListener2 {
    void onSuccess();
    void onFailure();
}
