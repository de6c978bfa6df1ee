/*
 * Plain mutable holder for the values that one login flow passes between its steps: request
 * params, session id, user id, ticket and the listener for results. Setters only store references
 * and getters return them unchanged, with no synchronization, so every value is null until some
 * step sets it.
 */
package com.game.sdk.login;

import com.game.sdk.data.UParams;

/**
 * 登录流程中共享的状态。
 */
public class PluginEntry {

    private UParams params;
    private String sessionId;
    private String userId;
    private String ticket;

    private ParamsListener callback;

    public String getSessionId() {
        return sessionId;
    }

    public void setParams(UParams params) {
        this.params = params;
    }

    public void setCallback(ParamsListener callback) {
        this.callback = callback;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public UParams getParams() {
        return params;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ParamsListener getCallback() {
        return callback;
    }

    public String getUserId() {
        return userId;
    }
}
