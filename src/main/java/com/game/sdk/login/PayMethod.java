/*
 * A plain mutable holder for status, title, URL, code and type. Code and type can be set but have
 * no getters, and all fields start at zero or null.
 */
package com.game.sdk.login;

public class PayMethod {
    private int status;
    private String title;
    private String url;
    private int code;
    private int type;

    public int getStatus() {
        return status;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
