/*
 * Reports a failed one-tap login, with its message (empty when there is none), or a verified
 * user, each with the login session id it was started under.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

public interface SessionCallback {

    void onFailed(String message, long sessionId);

    void onUserVerified(UUser user, long sessionId);
}
