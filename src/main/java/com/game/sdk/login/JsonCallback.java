/*
 * Callback for a JSON request: onSuccess gets the parsed object, onError a code and message.
 */
package com.game.sdk.login;

import org.json.JSONObject;

public interface JsonCallback {

    void onSuccess(JSONObject json);

    void onError(int code, String message);

    /**
     * Called when the server replies with an error code other than 2, together with the reply's
     * data object; by default forwards the message to {@link #onError(int, String)} with code 1.
     */
    default void onErrorWithBody(int code, String message, JSONObject body) {
        // The default drops the body and the given code and always passes 1.
        onError(1, message);
    }
}
