/*
 * Sends a POST on the calling thread and waits for the reply. A non-null response goes to
 * onNotify, and a null one goes to onError with the response code. Without a listener the result
 * is dropped.
 */
package com.game.sdk.login;

import java.util.Map;

public class HttpPostClient implements RequestSender {
    @Override
    public void send(String url, Map<String, String> params, StatusListener statusListener) {
        PostRequest postRequest = new PostRequest(url, params);
        String response = postRequest.post();
        if (statusListener == null) {
            return;
        }
        if (response != null) {
            statusListener.onNotify(response);
        } else {
            statusListener.onError(postRequest.getResponseCode(), "http post failed");
        }
    }
}
