/*
 * Holds the session ID, uid and server timestamp read from a JSON reply; readFromJson throws
 * JSONException when any of the three keys is missing or has the wrong type.
 */
package com.game.sdk.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @des 保持SessionID，UID等数据
 */

public class SessionInfo {

    private String sessionId;
    private Long uid;
    private Long currTimeStamp;

    public String getSessionId() {
        return sessionId;
    }

    public void readFromJson(JSONObject json) throws JSONException {
        sessionId = json.getString("sessionID");
        uid = json.getLong("uid");
        currTimeStamp = json.getLong("currTimeStamp");
    }
}
