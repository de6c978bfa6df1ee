/*
 * Callback for a QQ login or bind: onUserLoaded with the user, onCancel when the user backs out, or
 * onError with a message.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

public interface QQLoginCallback {
    void onUserLoaded(UUser user);

    void onCancel();

    void onError(String message);
}
