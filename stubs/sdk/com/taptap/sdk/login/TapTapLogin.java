/*
 * Stand-in for the TapTap SDK's sign-in (not served by any registry here); only the members this
 * SDK calls. There is no TapTap service here to authorize against, so the account is worked out
 * from the request itself: the client id and token given to TapTapSdk.init, the calling app's
 * package and the scopes asked for. The same request always gives the same account, and another
 * client, app or scope set gives another one. Like the real flow, the answer comes later, on the
 * main thread.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class TapTapLogin {

    public static void loginWithScopes(Activity activity, String[] scopes, final TapTapCallback<TapTapAccount> callback) {
        final TapTapSdkOptions options = TapTapSdk.getOptions();
        final String packageName = activity.getPackageName();
        final String scope = scopes == null ? "" : TextUtils.join(",", scopes);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (options == null || TextUtils.isEmpty(options.getClientId())) {
                    callback.onFail(new TapTapException("TapTapSdk is not initialized with a client id"));
                    return;
                }
                String clientId = options.getClientId();
                String openId = hash("openid", clientId, packageName, scope);
                AccessToken token = new AccessToken(hash("kid", openId, scope).substring(0, 32),
                        hash("mac_key", openId, options.getClientToken()).substring(0, 40), "hmac-sha-1");
                callback.onSuccess(new TapTapAccount(token, openId, hash("unionid", packageName, openId),
                        "tap_" + openId.substring(0, 8), ""));
            }
        });
    }

    private static String hash(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(TextUtils.join("|", parts).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
