/*
 * Callback for a user load: onUserLoaded with the user, onComplete, or onError with a message.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

public interface UserCallback2 {
    void onUserLoaded(UUser user);

    void onComplete();

    void onError(String message);
}
