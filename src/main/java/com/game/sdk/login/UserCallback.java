/*
 * Single-method callback that receives the user once it is ready.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

public interface UserCallback {
    void onUserReady(UUser user);
}
