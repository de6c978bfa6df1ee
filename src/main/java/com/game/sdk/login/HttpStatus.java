/*
 * Classifies HTTP status codes: 200–299 count as success, while 500 and above or 0 count as
 * retryable, so a 4xx code is never retried.
 */
package com.game.sdk.login;

public final class HttpStatus {

    /** 是否属于应视为成功的 2xx 状态码。 */
    public static boolean isSuccessCode(int httpCode) {
        return httpCode >= 200 && httpCode < 300;
    }

    /** 5xx 或状态码为 0 时视为可重试。 */
    public static boolean isRetryable(int httpCode) {
        return httpCode >= 500 || httpCode == 0;
    }
}
