/*
 * Outcome listener for a page flow: success, failure with a message, or cancellation.
 */
package com.game.sdk.login;

public interface PageCallback {
    void onSuccess();

    void onFailure(String error);

    void onCancel();
}
