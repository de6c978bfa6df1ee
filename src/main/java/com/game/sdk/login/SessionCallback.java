/*
 * Reports a received session token or a verified user, each with its request time.
 */
package com.game.sdk.login;

import com.game.sdk.data.UUser;

public interface SessionCallback {

    void onTokenReceived(String sessionId, long requestTime);

    void onUserVerified(UUser user, long requestTime);
}
