/*
 * Builds and sends signed POST requests to the configured game server and maps the JSON replies
 * onto a JsonCallback. A request is assembled with ApiRequestBuilder. post then checks appID and
 * server URL, fills in appID, timestamp, packID, nonce and lastly sign, and hands the map to
 * TaskDispatcher. A transport error becomes code 2 or 1, while a reply body is routed by its code
 * field in handleResponse. handleResponse can also report the request's token to the static
 * token handler.
 */
package com.game.sdk.login;

import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.log.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {
    /**
     * Shared by the nonce generation of every request.
     */
    private static final SecureRandom random = new SecureRandom();

    private Map<String, String> params;
    private String url;

    public interface TokenHandler {
        void onTokenRejected(String token, String message);

        boolean isCurrentToken(String token);
    }

    /**
     * Delegates to LoginManager: isCurrentToken asks whether the token is the current one, and
     * onTokenRejected passes the token and server message to its own onTokenRejected.
     */
    private static final TokenHandler defaultTokenHandler = new TokenHandler() {
        @Override
        public void onTokenRejected(String token, String message) {
            LoginManager.getInstance().onTokenRejected(token, message);
        }

        @Override
        public boolean isCurrentToken(String token) {
            return LoginManager.getInstance().isCurrentToken(token);
        }
    };
    private static TokenHandler tokenHandler = defaultTokenHandler;

    private ApiRequest() {
    }

    /**
     * Returns 2 when HttpStatus.isRetryable accepts the status, otherwise 1.
     */
    public static int toErrorCode(int status) {
        return HttpStatus.isRetryable(status) ? 2 : 1;
    }

    /**
     * Gives 32 lowercase hex characters from 16 random bytes. The & 0xF masks undo sign extension:
     * for byte -1 (0xFF), b >> 4 is -1 and masks to 15, giving 'f', and the low nibble also gives
     * 'f'.
     */
    private static String generateNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * A missing code counts as 1 and a missing msg as an empty string. Code 0 means success and
     * code 2 reaches the callback as error 5. Any other code is passed along with the optional
     * data object. A null callback still lets the token step run.
     */
    static void handleResponse(JSONObject object,
                               JsonCallback callback,
                               String token) {
        int code = object.optInt("code", 1);
        String msg = object.optString("msg", "");
        // Decided before the callback runs, so the check sees the current token as it was when the
        // reply arrived.
        boolean clearToken = (code == 2) && tokenHandler.isCurrentToken(token);
        try {
            if (callback != null) {
                if (code == 0) {
                    callback.onSuccess(object);
                } else if (code == 2) {
                    callback.onError(5, msg);
                } else {
                    JSONObject data = object.optJSONObject("data");
                    callback.onErrorWithBody(code, msg, data);
                }
            }
        } finally {
            // In finally so the token is reported even if the callback throws. It runs only for
            // code 2 with the request's token still current.
            if (clearToken) {
                tokenHandler.onTokenRejected(token, msg);
            }
        }
    }

    protected String getServerUrl() {
        return GlobalConfig.getInstance().getServerUrl();
    }

    /**
     * An empty url gives the bare server URL. Both 'user/login' and '/user/login' become server
     * URL + '/user/login'. Anything starting with http is returned as is.
     */
    protected String buildUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return getServerUrl();
        }
        if (!url.startsWith("http") && !url.startsWith("https")) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = getServerUrl() + url;
        }
        return url;
    }

    public void post(final JsonCallback callback) {
        if (params == null) {
            params = new HashMap<>();
        }
        String appID;
        // An appID passed as a parameter takes priority over the global one.
        if (params.containsKey("appID")) {
            appID = params.get("appID");
        } else {
            appID = GlobalConfig.getInstance().getAppId();
        }
        // Both config checks fail fast with error 3 and send nothing.
        if (appID == null || appID.length() == 0) {
            Log.e("XSDK", "api request is not sent. appID is empty. POST " + url);
            if (callback != null) {
                callback.onError(3, "appID is empty. request is not sent.");
            }
            return;
        }
        if (getServerUrl().length() == 0) {
            Log.e("XSDK", "api request is not sent. ug_dev.properties 未配置 ug.server.url. POST " + url);
            if (callback != null) {
                callback.onError(3, "ug_dev.properties 未配置 ug.server.url. request is not sent.");
            }
            return;
        }
        params.put("appID", appID);
        // timestamp is Unix time in seconds. A caller-supplied timestamp, packID or nonce is kept.
        if (!params.containsKey("timestamp")) {
            params.put("timestamp", (System.currentTimeMillis() / 1000L) + "");
        }
        if (!params.containsKey("packID")) {
            params.put("packID", ChannelHelper.getChannelId(UGApplicationWrapper.getCurrApplication()));
        }
        if (!params.containsKey("nonce")) {
            params.put("nonce", generateNonce());
        }

        // Added last so the signature covers every other parameter, including the defaults just
        // filled in. A sign supplied by the caller is sent unchanged.
        if (!params.containsKey("sign")) {
            params.put("sign", SignUtils.buildSignature(params, GlobalConfig.getInstance().getAppKey()));
        }

        // Captured so handleResponse can tell whether the server rejected the token this request
        // carried. It is null when no token parameter was set.
        final String token = params.get("token");

        TaskDispatcher.getInstance().send(buildUrl(url), params, new StatusListener() {
            @Override
            public void onError(int statusCode, String msg) {
                Log.e("XSDK", "api request failed. httpStatus:" + statusCode + ";" + msg);
                if (callback != null) {
                    // Both codes carry the same user-facing message; only the code tells the
                    // caller whether retrying makes sense.
                    int code = ApiRequest.toErrorCode(statusCode);
                    String retryMsg = "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                    callback.onError(code, retryMsg);
                }
            }

            @Override
            public void onNotify(String result) {
                Log.d("XSDK", "api request result. POST " + url + ";bytes:" + (result == null ? 0 : result.length()));
                // Any exception here becomes the retryable code 2, whether it came from JSON
                // parsing or from the callback inside handleResponse.
                try {
                    handleResponse(new JSONObject(result), callback, token);
                } catch (Exception e) {
                    Log.e("XSDK", "api request failed", e);
                    if (callback != null) {
                        int code = 2;
                        String retryMsg = "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                        callback.onError(code, retryMsg);
                    }
                }
            }
        });
    }

    public static class ApiRequestBuilder {
        private Map<String, String> paramMap;
        private String baseUrl;

        public ApiRequestBuilder(String baseUrl) {
            this.baseUrl = baseUrl;
            this.paramMap = new HashMap<>();
        }

        public ApiRequestBuilder addParam(String key, String val) {
            // Null or empty keys and values are logged and dropped, so a parameter is never sent
            // as an empty string.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
                Log.d("XSDK", "ApiRequest ignore a null param.key:" + key + ";val:" + val);
            } else {
                paramMap.put(key, val);
            }
            return this;
        }

        public ApiRequest build() {
            ApiRequest request = new ApiRequest();
            request.url = baseUrl;
            // The request holds this builder's map itself.
            request.params = paramMap;
            return request;
        }
    }
}
