/*
 * Stand-in for the Aliyun one-tap login SDK's PhoneNumberAuthHelper (not served by any registry
 * here); only the members this SDK calls. There is no carrier gateway here, so the sign-in is
 * answered locally: with no ready SIM and carrier (as on an emulator or under Robolectric) a token
 * request fails with ResultCode.CODE_ERROR_NO_SIM_FAIL, and with no secret set through
 * setAuthSDKInfo it fails with ResultCode.CODE_ERROR_ANALYZE_SDK_INFO. Otherwise the listener hears
 * "page shown" and then the token, which is worked out from the secret, the app's package and the
 * SIM's carrier, so another secret, app or carrier gives another token. Answers come later, on the
 * main thread. No auth page is drawn, so the page and look settings have no effect.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PnsReporter reporter = new PnsReporter();
    private volatile TokenResultListener listener;
    private String secret;

    private PhoneNumberAuthHelper(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * One helper per process; each call replaces its token listener.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context);
        }
        instance.listener = listener;
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    /**
     * The environment is checked again by each token request, which reports a failure to the
     * listener; checking here reports nothing, so a failure is not heard twice.
     */
    public void checkEnvAvailable(int type) {
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener preLoginListener) {
        final String failure = failureCode();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    preLoginListener.onTokenSuccess(simOperator());
                } else {
                    preLoginListener.onTokenFailed(simOperator(), failure);
                }
            }
        });
    }

    public void getLoginToken(Context context, int timeout) {
        final String failure = failureCode();
        final String token = failure == null ? sha256(secret + "|" + appContext.getPackageName() + "|" + simOperator()) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read at each step, as the caller may detach it in between.
                if (failure != null) {
                    deliver(false, result(failure, "one login is not available", null));
                    return;
                }
                deliver(true, result(ResultCode.CODE_START_AUTHPAGE_SUCCESS, "auth page shown", null));
                deliver(true, result(ResultCode.CODE_GET_TOKEN_SUCCESS, "get token success", token));
            }
        });
    }

    // The helper draws no auth page, so these page and look settings change nothing.

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setUIClickListener(AuthUIControlClickListener clickListener) {
    }

    public void userControlAuthPageCancel() {
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
    }

    public void closeAuthPageReturnBack(boolean close) {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    public void keepAllPageHideNavigationBar() {
    }

    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void removePrivacyAuthRegisterViewConfig() {
    }

    public void removePrivacyRegisterXmlConfig() {
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    private void deliver(boolean success, String result) {
        TokenResultListener current = listener;
        if (current == null) {
            return;
        }
        if (success) {
            current.onTokenSuccess(result);
        } else {
            current.onTokenFailed(result);
        }
    }

    /**
     * Null when a token can be had, otherwise the failure code.
     */
    private String failureCode() {
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY
                || TextUtils.isEmpty(simOperator())) {
            return ResultCode.CODE_ERROR_NO_SIM_FAIL;
        }
        if (TextUtils.isEmpty(secret)) {
            return ResultCode.CODE_ERROR_ANALYZE_SDK_INFO;
        }
        return null;
    }

    private String simOperator() {
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getSimOperator();
    }

    private static String result(String code, String msg, String token) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);
            if (token != null) {
                json.put("token", token);
            }
            return json.toString();
        } catch (Exception e) {
            return "{\"code\":\"" + code + "\"}";
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
