/*
 * Mutable holder for a login status code, nickname and token; only the status has a getter here.
 */
package com.game.sdk.login;

public class OrderStatus {

    private int status;
    private String nickname;
    private String token;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}
