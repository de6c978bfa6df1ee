/*
 * Sends one form-encoded HTTP POST over HttpURLConnection. The constructor encodes the parameters
 * once. Each post() opens a fresh connection, writes that body and returns the response text on a
 * success status or null otherwise, recording the status code for getResponseCode. Each call
 * blocks for up to 15 seconds to connect and 15 to read, so it must run off Android's main thread.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a POST request.
 */
public class PostRequest {

    private String url;
    private PostBody body;
    private int responseCode = 0;

    public PostRequest(String url, Map<String, String> formParams) {
        this.url = url;
        // A null map means a bodiless POST.
        if (formParams != null) {
            try {
                // If encoding fails, body stays null and post() sends a bodiless request, just as
                // for a null map.
                this.body = new FormUrlEncodedBody(formParams);
            } catch (Exception e) {
                Log.e("XSDK", "post params encode failed. url:" + url, e);
            }
        }
    }

    /** The response body, or null when the request failed. */
    public String post() {
        // Resetting means a failure before any response, such as a connect error, leaves the code
        // at 0 instead of the previous call's code.
        responseCode = 0;
        String result = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Without a body the header still declares form encoding.
            conn.setRequestProperty("Content-Type", body != null ? body.getContentType() : "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Language", ResourceUtils.getLanguage());
            if (body != null) {
                body.writeTo(conn.getOutputStream());
            }
            responseCode = conn.getResponseCode();
            // Bodies of non-success responses are not read; the caller gets null and can check
            // getResponseCode.
            if (HttpStatus.isSuccessCode(responseCode)) {
                result = HttpUtils.readStream(conn.getInputStream());
            } else {
                Log.e("XSDK", "post connection failed. code:" + responseCode + ";url:" + url);
            }
        } catch (Exception e) {
            Log.e("XSDK", "post request failed. url:" + url, e);
        } finally {
            if (conn != null) {
                // Runs on every path, including after an exception.
                conn.disconnect();
            }
        }
        Log.d("XSDK", "http POST " + url + ";code:" + responseCode + ";bytes:" + (result != null ? result.length() : 0));
        return result;
    }

    /** The status code of the most recent {@link #post()}; 0 before any request has been made. */
    public int getResponseCode() {
        return responseCode;
    }
}
