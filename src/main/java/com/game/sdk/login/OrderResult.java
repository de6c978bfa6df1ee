/*
 * Plain holder for a logged-in user's token, real name, status, user id, session key and phone.
 * The session key and phone can be set but have no getter here, and status stays 0 until set.
 */
package com.game.sdk.login;

public class OrderResult {
    private String token;

    private String realName;

    private int status;
    private String userId;
    private String sessionKey;
    private String phone;

    public String getUserId() {
        return userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public int getStatus() {
        return status;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
