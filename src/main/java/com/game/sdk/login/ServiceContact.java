/*
 * Holds three support contact strings read from a JSON object; each is an empty string until
 * parseFrom or a setter replaces it.
 */
package com.game.sdk.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服联系方式：从 kefuQQ/kefuWX/kefuPhone 解析。
 */
public class ServiceContact {
    private String qq = "";
    private String wechat = "";
    private String phone = "";

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    /**
     * getString throws JSONException when a key is missing; fields set before the throw keep their
     * new values.
     */
    public void parseFrom(JSONObject json) throws JSONException {
        setQq(json.getString("kefuQQ"));
        setWechat(json.getString("kefuWX"));
        setPhone(json.getString("kefuPhone"));
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }
}
