/*
 * Stand-in for the QQ SDK's Tencent entry point (not served by any registry here); only the
 * members this SDK calls. login hands the sign-in to the QQ app (com.tencent.mobileqq) with
 * startActivityForResult, and the answer reaches the listener only when the host forwards that
 * activity result to onActivityResultData. There is no QQ account service here, so the identity is
 * worked out from the request itself: the app id, the calling app's package and the scope. The same
 * request always gives the same openid, and another app id, app or scope gives another one.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_OLD_SHARE = 10102;

    private static boolean permissionGranted;
    /**
     * The login waiting for its activity result; onActivityResultData answers it once.
     */
    private static IUiListener pendingListener;
    private static JSONObject pendingResponse;

    private final String appId;
    private String accessToken;
    private String expiresIn;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted, String model) {
        permissionGranted = granted;
    }

    /**
     * Nothing about the QQ app is cached here; isQQInstalled asks the package manager each time.
     */
    public static void resetTargetAppInfoCache() {
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "permission not granted", null));
            return -1;
        }
        try {
            String openid = md5(appId, activity.getPackageName(), scope);
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", openid);
            response.put("access_token", md5("access_token", openid, scope));
            response.put("expires_in", "7776000");
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
            if (intent == null) {
                intent = new Intent().setPackage(QQ_PACKAGE);
            }
            intent.putExtra("appid", appId);
            intent.putExtra("scope", scope);
            pendingListener = listener;
            pendingResponse = response;
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (Exception e) {
            pendingListener = null;
            pendingResponse = null;
            listener.onError(new UiError(-6, "qq login could not start", e.getMessage()));
            return -1;
        }
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Answers the pending login, to the listener given to login, when the host forwards its
     * result: RESULT_OK completes it, a cancel cancels it and any other code is an error. Returns
     * false for other request codes or when no login is waiting.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_OLD_SHARE) {
            return false;
        }
        IUiListener target = pendingListener;
        JSONObject response = pendingResponse;
        if (target == null || response == null) {
            return false;
        }
        pendingListener = null;
        pendingResponse = null;
        if (resultCode == Activity.RESULT_OK) {
            target.onComplete(response);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else {
            target.onError(new UiError(resultCode, "qq login failed", null));
        }
        return true;
    }

    private static String md5(String... parts) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part).append('|');
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
