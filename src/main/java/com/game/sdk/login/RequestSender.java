/*
 * Sends a string map to a path and reports to a StatusListener.
 */
package com.game.sdk.login;

import java.util.Map;

public interface RequestSender {

    void send(String path, Map<String, String> request, StatusListener listener);
}
