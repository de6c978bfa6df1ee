/*
 * Holds one message's title and content, filled from JSON by parseFrom and read by NoticeShowTask.
 */
package com.game.sdk.login;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
    private String title;
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A missing key throws JSONException; if only content is missing, title has already been
     * replaced.
     */
    public void parseFrom(JSONObject json) throws JSONException {
        setTitle(json.getString("title"));
        setContent(json.getString("content"));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String toString() {
        return "message:{title:" + this.title + ",content:" + this.content + "}";
    }
}
