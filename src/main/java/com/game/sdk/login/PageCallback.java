/*
 * Outcome listener for a payment flow: success, failure with a message, or cancellation.
 */
package com.game.sdk.login;

public interface PageCallback {
    void onSuccess();

    void onFailure(String error);

    void onCancel();
}
