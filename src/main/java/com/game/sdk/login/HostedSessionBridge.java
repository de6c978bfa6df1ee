/*
 * Builds a JSON login session and passes it into a WebView page through its window.ugHosted
 * object, alongside hidden and shown notifications. buildHostedSession produces the text that
 * deliverSession later injects as the argument of onSession. The delivered flag makes that
 * injection happen at most once until resetSession clears it.
 */
package com.game.sdk.login;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.game.sdk.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class HostedSessionBridge {

    /**
     * Set by a successful deliverSession and cleared only by resetSession; while it is true, every
     * delivery attempt returns false.
     */
    private boolean delivered;

    public static String buildHostedSession(String uid, String token, String deviceId,
                                            boolean autoLogin, boolean floatWindowHidden) {
        try {
            JSONObject session = new JSONObject();
            session.put("uid", nullToEmpty(uid));
            session.put("token", nullToEmpty(token));
            session.put("deviceID", nullToEmpty(deviceId));
            // Both flags are sent as the strings "1" and "0", not as JSON booleans.
            session.put("autoLogin", autoLogin ? "1" : "0");
            session.put("floatHidden", floatWindowHidden ? "1" : "0");
            return session.toString();
        } catch (JSONException e) {
            Log.w("XSDK", "build hosted session failed. " + e.getClass().getSimpleName());
            return null;
        }
    }

    public static void notifyHidden(WebView webView) {
        webView.evaluateJavascript(
                "window.ugHosted&&window.ugHosted.onHidden&&window.ugHosted.onHidden()", null);
    }

    public static void notifyShown(WebView webView, final ValueCallback<String> callback) {
        // The script yields true only when onShown exists and has run, so the callback receives
        // "true" or "false".
        webView.evaluateJavascript(
                "(function(){var h=window.ugHosted;if(h&&h.onShown){h.onShown();return true;}return false;})()",
                callback);
    }

    public void resetSession() {
        this.delivered = false;
    }

    /**
     * 会话只投递一次，直到调用 resetSession
     */
    public boolean deliverSession(WebView webView, String pageOrigin, String userCenterOrigin,
                                  boolean loadFailed, String session) {
        // Delivery needs a page that did not fail to load, a built session, and a non-empty page
        // origin equal to the user center origin; for example, page origin "https://a" with a
        // null user center origin returns false and leaves the page untouched.
        if (this.delivered || loadFailed || session == null
                || pageOrigin == null || pageOrigin.isEmpty()
                || !pageOrigin.equals(userCenterOrigin)) {
            return false;
        }
        this.delivered = true;
        webView.evaluateJavascript("window.ugHosted.onSession(" + session + ")", null);
        Log.d("XSDK", "hosted session delivered.");
        return true;
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }
}
