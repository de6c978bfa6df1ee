/*
 * Reads a server-supplied countdown in seconds and falls back to 60 whenever the value is missing,
 * not a number, or not a usable whole number.
 */
package com.game.sdk.login;

import org.json.JSONObject;

/** Parse server-provided resend interval with fail-safe fallback */
public final class ResendIntervalParser {

    /** Default interval (seconds) applied when server did not provide valid value */
    public static final int DEFAULT_RESEND_INTERVAL_SECS = 60;

    /**
     * Extract resendLeftSecs from JSON.data
     * Return value is always within [0, Integer.MAX_VALUE]; otherwise fallback to default.
     */
    public static int getResendLeftSecs(JSONObject data) {
        Object v = (data == null ? null : data.opt("resendLeftSecs"));
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Rejects fractions, NaN (which never equals itself) and values too large for an int:
            // 30.0 gives 30, while 30.5 or -1 give the default.
            if (d < 0 || d != Math.rint(d) || d > Integer.MAX_VALUE) {
                return DEFAULT_RESEND_INTERVAL_SECS;
            }
            return ((Number) v).intValue();
        }
        return DEFAULT_RESEND_INTERVAL_SECS;
    }

}
