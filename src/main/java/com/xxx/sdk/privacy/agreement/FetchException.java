/*
 * Carries the HTTP status of a failed agreement fetch and whether a 200 response had an empty
 * body; ErrorInspector copies both into an ErrorReport.
 */
package com.xxx.sdk.privacy.agreement;

/**
 * 拉取失败。携带 HTTP 状态码（有服务器响应时）与空正文标记（协议页正文为空时）。
 */
final class FetchException extends Exception {

    private final int statusCode;
    private final boolean emptyBody;

    FetchException(int statusCode, boolean emptyBody) {
        super(emptyBody
                ? "agreement content is empty."
                : "agreement fetch failed. code:" + statusCode);
        this.statusCode = statusCode;
        this.emptyBody = emptyBody;
    }

    int getStatusCode() {
        return statusCode;
    }

    boolean getEmptyBody() {
        return emptyBody;
    }
}
