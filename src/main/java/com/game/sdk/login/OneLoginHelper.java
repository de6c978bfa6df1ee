/*
 * Drives one-tap phone-number login through PhoneNumberAuthHelper, held in a lazily created
 * singleton. init must run first: it stores the SessionCallback, builds the token listener,
 * configures the helper and pre-warms the auth page. startLogin then records the current login
 * session, applies the UI config and asks for a token. A token is exchanged with
 * AccountApi.oneLogin for a user, and every result reaches the SessionCallback on the main thread,
 * tagged with a session id.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.game.sdk.ui.utils.HostSystemBars;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.lang.ref.WeakReference;

public class OneLoginHelper {
    private PhoneNumberAuthHelper authHelper;
    private AuthPageBase authPage;

    private SessionCallback resultListener;
    protected WeakReference<Activity> activityRef;

    /**
     * Starts true and is only ever set to false, in onTokenFailed; nothing here turns it back on.
     */
    private boolean oneLoginEnabled = true;

    private TokenResultListener tokenListener;
    /**
     * Copied from LoginManager at each startLogin; fetchUserInfo and resetAuthPage read it when a
     * token result arrives.
     */
    private long sessionId;
    private static OneLoginHelper instance;

    public static OneLoginHelper getInstance() {
        if (instance == null) {
            instance = new OneLoginHelper();
        }
        return instance;
    }

    /**
     * activityRef must already be set by init or startLogin. If the activity has been collected,
     * the application context supplies the device id. session is copied into a final local so that
     * a newer startLogin cannot change the id this result reports.
     */
    private void fetchUserInfo(String token) {
        Activity activity = activityRef.get();
        Context context = activity != null ? activity : UGApplicationWrapper.getCurrApplication();
        final long session = sessionId;
        AccountApi.oneLogin(token, DeviceIdUtils.getDeviceId(context), new ResultCallback<UUser>() {
            public void onSuccess(final UUser user) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (OneLoginHelper.this.resultListener != null) {
                            OneLoginHelper.this.resultListener.onUserVerified(user, session);
                        }
                    }
                });
            }

            // A failed exchange goes to onFailed with the server message, the same callback
            // that resetAuthPage uses with an empty string.
            public void onFailure(final int code, final String msg) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (OneLoginHelper.this.resultListener != null) {
                            OneLoginHelper.this.resultListener.onFailed(msg, session);
                        }
                    }
                });
            }
        });
    }

    /**
     * The order is: hide the loading state, report an empty message for the current session, close
     * the page, then detach the listener from the helper.
     */
    private void resetAuthPage() {
        this.authHelper.hideLoginLoading();
        if (this.resultListener != null) {
            this.resultListener.onFailed("", this.sessionId);
        }
        this.authHelper.quitLoginPage();
        this.authHelper.setAuthListener(null);
    }

    public void startLogin(Activity activity) {
        if (!GlobalConfig.getInstance().isOneLoginEnabled()) {
            Log.w("XSDK", "one login is closed. just ignored");
            return;
        }
        // Each attempt overwrites the session id and activity reference that later token results
        // use.
        this.sessionId = LoginManager.getInstance().getSessionId();
        this.activityRef = new WeakReference<>(activity);
        this.authHelper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), this.tokenListener);
        this.authHelper.checkEnvAvailable(2);
        // authPage exists only after init; without it no UI config is applied before the
        // token request.
        if (this.authPage != null) {
            AuthUIConfig.Builder builder = this.authPage.buildUiConfig();
            HostSystemBars.AuthBarsHelper.hideStatusBarForAuth(this.authHelper, builder, activity);
            this.authHelper.setAuthUIConfig(builder.create());
        }
        this.authHelper.userControlAuthPageCancel();
        this.authHelper.setAuthPageUseDayLight(false);
        this.authHelper.closeAuthPageReturnBack(true);
        this.authHelper.expandAuthPageCheckedScope(true);
        // Results arrive through the tokenListener built in init, so calling startLogin before
        // init hands the helper a null listener.
        this.authHelper.getLoginToken(activity, 5000);
    }

    public void init(Activity activity, String sdkInfo, SessionCallback callback) {
        this.resultListener = callback;
        this.activityRef = new WeakReference<>(activity);
        this.tokenListener = new TokenResultListener() {
            // Only the code whose branch logs token success leads to fetchUserInfo and closing the
            // page; any other success code, including the page-start one, only logs. Parse or
            // callback errors are logged and swallowed.
            public void onTokenSuccess(String result) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(result);
                    if (ResultCode.CODE_START_AUTHPAGE_SUCCESS.equals(tokenRet.getCode())) {
                        Log.d("XSDK", "one login. start auth page success.");
                    }
                    if (ResultCode.CODE_GET_TOKEN_SUCCESS.equals(tokenRet.getCode())) {
                        Log.d("XSDK", "one login. get token success.");
                        OneLoginHelper.this.fetchUserInfo(tokenRet.getToken());
                        OneLoginHelper.this.authHelper.quitLoginPage();
                        OneLoginHelper.this.authHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    Log.logThrowable(e);
                }
            }

            // Every failure ends in resetAuthPage, so the SessionCallback hears an empty message for
            // the current session.
            public void onTokenFailed(String result) {
                TokenRet tokenRet = TokenRet.fromJson(result);
                String code = tokenRet.getCode();
                Log.e("XSDK", "one login. get token failed. code:" + code);
                // 除 700001 以外的失败都视为一键登录不可用
                if (!code.equals("700001")) {
                    OneLoginHelper.this.oneLoginEnabled = false;
                }
                OneLoginHelper.this.resetAuthPage();
            }
        };
        this.authHelper = PhoneNumberAuthHelper.getInstance(activity, this.tokenListener);
        this.authHelper.getReporter().setLoggerEnable(Log.isEnabled());
        this.authHelper.setAuthSDKInfo(sdkInfo);
        // The landscape flag from GlobalConfig is passed to AuthPageBase.create; startLogin calls
        // buildUiConfig on the result for each attempt.
        this.authPage = AuthPageBase.create(activity, GlobalConfig.getInstance().isOrientationLandscape(), this.authHelper);
        // Pre-warms the login page with a 3000 timeout. Both results only log, so a failure here
        // does not block startLogin.
        this.authHelper.accelerateLoginPage(3000, new PreLoginResultListener() {
            public void onTokenSuccess(String accelerateResult) {
                Log.d("XSDK", "accelerateLoginPage success.");
            }

            public void onTokenFailed(String vendor, String error) {
                Log.d("XSDK", "accelerateLoginPage failed.");
            }
        });
    }

    public boolean isOneLoginEnabled() {
        return this.oneLoginEnabled;
    }
}
