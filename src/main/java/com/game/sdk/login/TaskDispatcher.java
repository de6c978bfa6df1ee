/*
 * Holds one shared dispatcher that passes send calls to one of two senders, chosen by configure:
 * an executor-backed sender with three worker threads, or a plain client. send does nothing until
 * configure has run, and shutdown stops the executor that only configure(true) creates.
 */
package com.game.sdk.login;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper for sending tasks.
 */
public class TaskDispatcher {
    private static TaskDispatcher instance;

    public static TaskDispatcher getInstance(){
        if(null == instance){
            instance = new TaskDispatcher();
        }
        return instance;
    }

    private ExecutorService executor = null;
    private RequestSender sender = null;

    /* Shutdown Executor */
    public void shutdown(){
        // Interrupts running tasks and drops queued ones, as ExecutorService.shutdownNow does. Only
        // configure(true) creates an executor, so otherwise there is nothing to shut down.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void send(String url, Map<String,String> params, StatusListener listener){
        if(null != this.sender)
            this.sender.send(url, params, listener);
    }

    public void configure(boolean useExecutor) {

        // http stuff requester
        if(useExecutor) {
            // create Executor Thread as params
            this.executor = Executors.newFixedThreadPool(3);

            // build with Executor Service
            this.sender = new AsyncHttpPoster(this.executor);
        }else {
            this.sender = new HttpPostClient();
        }

    }

}
