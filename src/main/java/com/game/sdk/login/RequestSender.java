/*
 * Posts a string map to a URL and reports to a StatusListener.
 */
package com.game.sdk.login;

import java.util.Map;

public interface RequestSender {

    void send(String url, Map<String, String> params, StatusListener listener);
}
