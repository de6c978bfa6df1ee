/*
 * Runs each POST on the supplied executor and reports the result to the listener on that worker
 * thread. busy is set when a request is queued and cleared on the worker once the response
 * arrives.
 */
package com.game.sdk.login;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AsyncHttpPoster implements RequestSender {
    private boolean busy;
    private ExecutorService executor;

    public AsyncHttpPoster(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void send(String url, final Map<String, String> postParams, final StatusListener listener) {
        busy = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null response counts as failure and is reported with the request's response
                // code.
                PostRequest postRequest = new PostRequest(url, postParams);
                String response = postRequest.post();
                busy = false;
                // With no listener the result is dropped.
                if (listener != null) {
                    if (response != null) {
                        listener.onNotify(response);
                    } else {
                        listener.onError(postRequest.getResponseCode(), "http post failed");
                    }
                }
            }
        });
    }
}
