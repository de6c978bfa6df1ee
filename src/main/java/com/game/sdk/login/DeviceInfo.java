/*
 * Mutable holder for one user's account data, such as uid, account, token, session key, cookie,
 * and contact and real-name details. It only stores and returns values and does no checking.
 */
package com.game.sdk.login;

/**
 * 用户信息
 */
public class DeviceInfo {

    /**
     * Starts at 1, so getStatus returns 1 until setStatus is called. Every other field is null
     * until set.
     */
    private int status = 1;
    private String account;
    private String cookie;
    private String uid;
    private String sessionKey;
    private String token;
    private String extra;

    private String nickname;
    private String avatarUrl;
    private String phone;
    private String realName; // 实名

    public String getToken() {
        return this.token;
    }

    /**
     * Any int is accepted; no range is enforced.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAccount(String user) {
        this.account = user;
    }

    public String getAccount() {
        return account;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public int getStatus() {
        return this.status;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getCookie() {
        return cookie;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getExtra() {
        return extra;
    }
}
