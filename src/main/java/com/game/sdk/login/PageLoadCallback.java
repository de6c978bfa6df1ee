/*
 * Told whether a web page load succeeded or failed, with no result data.
 */
package com.game.sdk.login;

public interface PageLoadCallback {
    void onSuccess();
    void onFailure();
}
