/*
 * Singleton facade that drives SDK startup and sign-in for the host game. Init checks privacy
 * consent, fetches the OAID, validates parameters and registers the device with the server, then
 * runs the version check and notice before login may go ahead. An ordered integer state
 * (uninitialised, initialising, initialised, login running, user present) gates every call. Login
 * requests made too early are parked in pendingLogin and replayed once init and the version check
 * finish. Lifecycle callbacks are forwarded to LoginManager and ActivityLifecycleManager, while
 * pay, logout, role submission and exit go through the same state and host listeners.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.URoleData;
import com.game.sdk.data.UUser;
import com.game.sdk.service.IExitHandler;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.ILogoutListener;
import com.game.sdk.service.ISubmitRoleListener;
import com.game.sdk.service.IUserCenterListener;
import com.game.sdk.service.login.ILoginListener;
import com.game.sdk.service.pay.IPayListener;

import java.util.Locale;

/**
 * @des sdk管理
 */
public class SdkManager {

    /**
     * Created by getInstance on first use and shared by all callers; it holds every init and login
     * field below.
     */
    private static SdkManager instance;

    //登陆状态
    //必须按顺序排列，state>=1表示正在初始化或已初始化
    private static final int UNINITED = 0;
    /**
     * LOGGING_IN is set while a login is running and LOGGED_IN once it has succeeded; a
     * failed login drops back to INITED.
     */
    private static final int INITIATING = 1;
    private static final int INITED = 2;
    private static final int LOGGING_IN = 3;
    private static final int LOGGED_IN = 4;
    private final int buildDate = 20211215;

    /**
     * Current stage, one of the constants above; written by doInit, login and logout and read by
     * every gate in this class.
     */
    int state;
    //是否有挂起的登录请求
    boolean pendingLogin;
    //挂起登录请求的登录方式
    private LoginMode pendingLoginMode;
    //初始化成功后版本检查是否仍在进行
    boolean versionCheckPending;
    private IInitListener initListener;
    /**
     * Kept with initListener once doInit starts a real init, so that a later login in the UNINITED
     * state can rerun init with them; shouldRejectLogin refuses login while either is missing.
     */
    private UInitParams initParams;
    /**
     * Device description sent to the server; built by doInit and read by updateDevice, which does
     * nothing while it is null.
     */
    private DeviceInfo deviceInfo;
    /**
     * Last activity and listener passed to login; resumePendingLogin replays with them, and
     * failPendingLogin and cancelPendingLogin report failures to the listener.
     */
    private Activity activity;
    private ILoginListener loginListener;
    private long loginStartTime;
    private ILogoutListener logoutListener;
    private IUserCenterListener userCenterListener;
    private IExitHandler exitHandler;
    private ISubmitRoleListener submitRoleListener;

    private SdkManager() {
        state = UNINITED;
        pendingLogin = false;
        pendingLoginMode = LoginMode.INTERACTIVE;
        versionCheckPending = false;
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    // ---------- lifecycle: pure delegates ----------

    public void showFloatView(Activity activity) {
        // These lifecycle hooks only forward to LoginManager and ActivityLifecycleManager and
        // never touch state or the pending-login fields.
        LoginManager.getInstance().showFloatingView(activity);
    }

    public void showUserCenter(Activity activity) {
        LoginManager.getInstance().showUserCenter(activity);
    }

    public void onDestroy(Activity activity) {
        // LoginManager is notified before the registered lifecycle listeners, the same order used
        // in onBackPressed, onPause and onResume.
        LoginManager.getInstance().onHostStart(activity);
        ActivityLifecycleManager.getInstance().dispatchOnDestroy(activity);
    }

    public void onBackPressed(Activity activity) {
        LoginManager.getInstance().onHostStop(activity);
        ActivityLifecycleManager.getInstance().dispatchOnBackPressed(activity);
    }

    public void onCreate(Activity activity) {
        ActivityLifecycleManager.getInstance().dispatchOnCreate(activity);
    }

    public void onStart(Activity activity) {
        ActivityLifecycleManager.getInstance().dispatchOnStart(activity);
    }

    public void onRestart(Activity activity) {
        ActivityLifecycleManager.getInstance().dispatchOnRestart(activity);
    }

    public void onPause(Activity activity) {
        Log.d("XSDK", "onPause in SDKManager");
        LoginManager.getInstance().onHostStop(activity);
        ActivityLifecycleManager.getInstance().dispatchOnPause(activity);
    }

    public void onStop(Activity activity) {
        ActivityLifecycleManager.getInstance().dispatchOnStop(activity);
    }

    public void onResume(Activity activity) {
        Log.d("XSDK", "onResume in SDKManager");
        LoginManager.getInstance().onHostStart(activity);
        // Resume is announced to AgeLimitManager after LoginManager has handled it and before
        // the lifecycle listeners run.
        AgeLimitManager.getInstance().recheckOnResume();
        ActivityLifecycleManager.getInstance().dispatchOnResume(activity);
    }

    public void openAccountCenter(Activity activity) {
        LoginManager.getInstance().showUserCenter(activity);
    }

    public void hideFloatView(Activity activity) {
        LoginManager.getInstance().hideFloatingView();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityLifecycleManager.getInstance().dispatchActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // PermissionManager sees the permission result before the generic lifecycle listeners do.
        PermissionManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        ActivityLifecycleManager.getInstance().dispatchOnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void attachBaseContext(Activity activity, Context newBase) {
        ActivityLifecycleManager.getInstance().dispatchAttachBaseContext(activity, newBase);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        ActivityLifecycleManager.getInstance().dispatchOnNewIntent(activity, intent);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        ActivityLifecycleManager.getInstance().dispatchOnConfigurationChanged(activity, newConfig);
    }

    // ---------- public operations ----------

    public void pay(Activity activity, UOrder uorder, IPayListener payListener) {
        // Two gates: the global switch reports failure to payListener, while a missing login only
        // shows a toast and gives payListener no callback at all.
        if (!GlobalConfig.getInstance().isPayEnabled()) {
            Log.w("XSDK", "pay is closed by g_pay_state. just ignore.");
            if (payListener != null) {
                payListener.onPayFailed(uorder, "pay is not open");
            }
            return;
        }
        if (!LoginManager.getInstance().isLoggedIn()) {
            ResourceUtils.showToast(activity, "R.string.ug_login_invalid");
            return;
        }
        PayManager.getInstance().pay(activity, uorder, payListener);
    }

    public void setUserCenterListener(IUserCenterListener userCenterListener) {
        this.userCenterListener = userCenterListener;
    }

    public void notifyUserCenterOpened() {
        // The notify methods do nothing until setUserCenterListener has stored a listener, and
        // only the last listener set is called.
        if (userCenterListener != null) {
            userCenterListener.onUserCenterOpened();
        }
    }

    public void notifyUserCenterOpenFailed(int code, String message) {
        if (userCenterListener != null) {
            userCenterListener.onUserCenterOpenFailed(code, message);
        }
    }

    public void notifyUserCenterClosed(int code) {
        if (userCenterListener != null) {
            userCenterListener.onUserCenterClosed(code);
        }
    }

    public void setLogoutListener(ILogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    public void logoutOnError() {
        // Called from the user centre (switch account, password changed); logoutByUser uses GAME,
        // exit uses AGE_LIMIT and handleTokenInvalid uses TOKEN_INVALID, and cancelPendingLogin
        // treats AGE_LIMIT differently.
        logout(Constants.LogoutReason.USER_CENTER);
    }

    public void logoutByUser(Activity activity) {
        logout(Constants.LogoutReason.GAME);
    }

    public void setSubmitRoleListener(ISubmitRoleListener submitRoleListener) {
        this.submitRoleListener = submitRoleListener;
    }

    public void onTokenInvalid() {
        // Posts to the main looper even when already on it, so the token handling always runs on a
        // later main-thread turn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleTokenInvalid();
            }
        });
    }

    // ---------- state helpers ----------

    public void restoreLoginState() {
        // Example: closing the login screen while state is 3 gives 2, so the next login call
        // starts a fresh attempt; states 0, 1, 2 and 4 come back unchanged and nothing is logged.
        int restored = downgradeLoginState(state);
        if (restored != state) {
            Log.w("XSDK", "login ui closed without result. state falls back:" + state + "->" + restored);
            state = restored;
        }
    }

    public boolean isInitialized() {
        return isInitState(state);
    }

    // ---------- state helpers ----------

    /**
     * >= INITED
     */
    static boolean isInitState(int state) {
        // INITED, LOGGING_IN and LOGGED_IN all count as initialised.
        return state >= INITED;
    }

    /**
     * >=INITIATING,已初始化/正在初始化
     */
    static boolean isInitializing(int state) {
        // True for INITIATING and every later state, so doInit tests isInitState first to tell the
        // two apart.
        return state >= INITIATING;
    }

    /**
     * state为未初始化并无初始化参数initParams、initListener时,拒绝login的直接调用
     */
    static boolean shouldRejectLogin(int state, boolean hasInitParams) {
        // Example: state 0 with no saved params is rejected; state 0 with saved params lets login
        // trigger an automatic init instead.
        return state == UNINITED && !hasInitParams;
    }

    /**
     * 登录界面无结果关闭时回退的state:
     * 当前状态为正在登陆(LOGGING_IN),回退为已初始化(INITED)
     */
    static int downgradeLoginState(int state) {
        return state == LOGGING_IN ? INITED : state;
    }

    static int clampLoginState(int state) {
        // Used by logout: states 3 and 4 collapse to 2, while 0 and 1 stay as they are, so logout
        // never marks an uninitialised SDK as initialised.
        return state >= INITED ? INITED : state;
    }

    static DeviceInfo createDeviceInfo(String osVersion, String brand, String model) {
        // Brand and model make the device type, joined by one space (brand A and model B give
        // "A B"), next to the OS version; doInit fills in the remaining fields.
        DeviceInfo info = new DeviceInfo();
        info.setDeviceType(brand + " " + model);
        info.setOsVersion(osVersion);
        return info;
    }

    public void init(final Activity activity, UInitParams initParams, IInitListener listener) {
        Log.d("XSDK", "sdk init begin. begin to check permission...");
        // Consent is checked before the foreground callback is installed or the OAID fetch starts,
        // so a refused init registers nothing; failPendingLogin also reports code 4 to a login
        // waiting on this init.
        if (!hasPrivacyConsent(activity)) {
            Log.e("XSDK", "sdk init failed. privacy consent record not found.");
            if (listener != null) {
                listener.onInitFailed(Constants.UGErrorCode.CONSENT_MISSING, "privacy consent missing.");
            }
            failPendingLogin(Constants.UGErrorCode.CONSENT_MISSING);
            return;
        }
        // Foreground and background switches are forwarded to LoginManager; the callback is set
        // again on every init call that passes the consent check.
        ActivityTracker.setCallback(new ActivityTracker.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                LoginManager.getInstance().onHostResume(activity);
            }

            @Override
            public void onBackground() {
                LoginManager.getInstance().onHostPaused();
            }
        });
        startInit(activity, initParams, listener);
    }

    private void startInit(final Activity activity, final UInitParams initParams, final IInitListener listener) {
        // doInit runs only after the OAID fetch reports done, and on the UI thread, where it
        // changes state and calls the listener.
        OaidManager.fetchOaid(activity, new Callback() {
            @Override
            public void onDone() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doInit(activity, OaidManager.getOaid(), initParams, listener);
                    }
                });
            }
        });
    }

    private void doInit(final Activity activity, String oaid, UInitParams initParams,
                        final IInitListener listener) {
        // With a null listener the init fails with no callback at all, because there is no one to
        // tell, yet a waiting login is still failed with code 3.
        if (listener == null || initParams == null || TextUtils.isEmpty(initParams.getAppID()) ||
                TextUtils.isEmpty(initParams.getAppKey())) {
            Log.e("XSDK", "sdk init failed. init params not valid.");
            if (listener != null) {
                listener.onInitFailed(Constants.UGErrorCode.INVALID_PARAMS, "init params not valid.");
            }
            failPendingLogin(Constants.UGErrorCode.INVALID_PARAMS);
            return;
        }
        // An empty server URL from GlobalConfig also fails with code 3 before any state changes.
        if (GlobalConfig.getInstance().getServerUrl().length() == 0) {
            Log.e("XSDK", "sdk init failed. ug_dev.properties 未配置 ug.server.url");
            listener.onInitFailed(Constants.UGErrorCode.INVALID_PARAMS, "ug_dev.properties 未配置 ug.server.url");
            failPendingLogin(Constants.UGErrorCode.INVALID_PARAMS);
            return;
        }
        // Consent is checked again because login calls doInit directly without passing through
        // init.
        if (!hasPrivacyConsent(activity)) {
            Log.e("XSDK", "sdk init failed. privacy consent record not found.");
            listener.onInitFailed(Constants.UGErrorCode.CONSENT_MISSING, "privacy consent missing.");
            failPendingLogin(Constants.UGErrorCode.CONSENT_MISSING);
            return;
        }
        //已初始化/正在初始化不再进行初始化请求
        if (SdkManager.isInitState(state)) {
            // A repeated init after success is answered with onInitSuccess on the UI thread, while
            // a call during INITIATING returns with no callback; only the first listener gets that
            // init's result.
            Log.w("XSDK", "sdk already initialized. redeliver init success. curr state:" + state);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitSuccess();
                }
            });
            return;
        } else if (SdkManager.isInitializing(state)) {
            Log.w("XSDK", "sdk now is initializing. please don't repeat initialize. curr state:" + state);
            return;
        }
        //正式开始初始化进程，初始化变量设置这里
        versionCheckPending = false;
        // State switches to INITIATING before any async work, so init or login calls that arrive
        // meanwhile are parked or ignored instead of starting a second init.
        this.initParams = initParams;
        this.initListener = listener;
        state = SdkManager.INITIATING;
        //初始化插件
        Log.d("XSDK", "begin to load plugins.");
        try {
            // Plugin load errors are only logged, and init goes on without them.
            PluginLoader.getInstance().registerPlugins(activity);
        } catch (Exception e) {
            Log.e("XSDK", "load plugins failed.", e);
        }

        AnalyticsTracker.getInstance().trackInitStart();
        GlobalConfig.getInstance().applyInitParams(initParams);
        //加载device信息
        try {
            deviceInfo = createDeviceInfo(
                    android.os.Build.VERSION.RELEASE,
                    android.os.Build.BRAND,
                    android.os.Build.MODEL);
            // The screen width and height are stored as strings.
            deviceInfo.setDeviceId(DeviceIdUtils.getDeviceId(activity));
            deviceInfo.setScreenWidth(DeviceIdUtils.getScreenWidth(activity) + "");
            deviceInfo.setScreenHeight(DeviceIdUtils.getScreenHeight(activity) + "");
            deviceInfo.setLanguage(Locale.getDefault().getLanguage());
            deviceInfo.setOsType(1);
            deviceInfo.setOaid(oaid);
            deviceInfo.setImei(ImeiReader.readImei(activity));
            deviceInfo.setAndroidId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

            // The server reply decides the final state: success moves to INITED, and failure goes
            // back to UNINITED so that a later login can retry init with the saved params; both
            // branches switch to the UI thread first.
            DeviceConfigApi.initDevice(deviceInfo, new ResultCallback<RemoteConfig>() {
                @Override
                public void onSuccess(final RemoteConfig remoteConfig) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // versionCheckPending is raised here and cleared only by
                            // resumePendingLogin, so login calls made before the version check
                            // finishes are parked rather than started.
                            versionCheckPending = true;
                            state = INITED;
                            Log.d("XSDK", "ug sdk init success.");
                            //保存初始化返回的配置
                            GlobalConfig.getInstance().setRemoteConfig(remoteConfig);
                            AnalyticsTracker.getInstance().trackInitSuccess();
                            updateDevice(activity);
                            LoginManager.getInstance().onSdkInitialized(activity);
                            // When a login is waiting, the host hears of success before the
                            // version check, which may resume that login; otherwise the check and
                            // notice run first and onInitSuccess comes last.
                            if (pendingLogin) {
                                listener.onInitSuccess();
                                checkVersionUpdate(activity);
                                showInitNotice(activity);
                                return;
                            }
                            checkVersionUpdate(activity);
                            showInitNotice(activity);
                            listener.onInitSuccess();
                        }
                    });
                }

                @Override
                public void onFailure(final int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state = SdkManager.UNINITED;
                            Log.e("XSDK", "ug sdk init failed. code:" + code + ";msg:" + msg);
                            listener.onInitFailed(Constants.UGErrorCode.FAIL, msg);
                            // The waiting login is failed with code 3, while the init listener
                            // gets code 1.
                            failPendingLogin(3);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A synchronous exception while building device info or sending the request is handled
            // the same way as a server failure.
            state = SdkManager.UNINITED;
            listener.onInitFailed(Constants.UGErrorCode.FAIL, "sdk init failed with exception:" + e.getMessage());
            failPendingLogin(3);
            Log.e("XSDK", "sdk init failed with exception.", e);
        }
    }


    private boolean hasPrivacyConsent(Context context) {
        // Consent is any non-empty value stored under xsdk_privacy_consent; an absent or empty
        // value counts as missing.
        return !TextUtils.isEmpty(StoreUtils.getString(context, "xsdk_privacy_consent"));
    }

    private void failPendingLogin(int code) {
        // Does nothing when no login is parked; otherwise it clears the flag and mode before
        // calling back, so a login started from the callback is not treated as still parked.
        if (!pendingLogin) {
            return;
        }
        pendingLogin = false;
        pendingLoginMode = LoginMode.INTERACTIVE;
        if (loginListener != null) {
            Log.e("XSDK", "pending login failed because sdk init failed. code:" + code);
            loginListener.onLoginFailed(code, "sdk init failed");
        }
    }

    final void updateDevice(final Activity activity) {
        // Skipped before doInit has built deviceInfo and when OaidManager already holds an OAID;
        // otherwise a new OAID fetch starts and its completion is only logged.
        if (deviceInfo == null) {
            return;
        }
        //已缓存oaid时跳过
        if (!TextUtils.isEmpty(OaidManager.getOaid())) {
            Log.d("XSDK", "oaid is already cached. device update ignored.");
            return;
        }
        try {
            OaidManager.fetchOaid(activity, new Callback() {
                @Override
                public void onDone() {
                    Log.w("XSDK", "oaid fetch failed.");
                }
            });
        } catch (Exception e) {
            Log.e("XSDK", "updateDevice failed with exception:" + e.getMessage(), e);
        }
    }

    private void showInitNotice(Activity activity) {
        //弹出公告
        NoticeManager.getInstance().showNoticeWithCallback(activity, Constants.NoticePosType.AFTER_INIT, null);
    }


    private void resumePendingLogin() {
        // versionCheckPending is cleared first so that the replayed login call below passes the
        // version-check gate instead of being parked again.
        versionCheckPending = false;
        if (!pendingLogin) {
            return;
        }
        pendingLogin = false;
        // The mode is read before it is reset to INTERACTIVE, so the replay uses the mode of the
        // first parked request.
        LoginMode loginMode = pendingLoginMode;
        pendingLoginMode = LoginMode.INTERACTIVE;
        Log.d("XSDK", "version check passed. continue the pending login. entry:" + loginMode);
        // Replays with the activity and listener saved by the last login call.
        login(activity, loginListener, loginMode);
    }

    public void login(Activity activity, ILoginListener loginListener) {
        // Defaults to an interactive login.
        login(activity, loginListener, LoginMode.INTERACTIVE);
    }

    private void checkVersionUpdate(final Activity activity) {
        Log.d("XSDK", "begin to check apk version update...");
        //检查是否有新版本需要更新
        if (GlobalConfig.getInstance().getDownloadInfo() == null) {
            Log.w("XSDK", "apk version check ignored. version is null.");
            resumePendingLogin();
            return;
        }
        //有版本信息,判断更新类型
        RemoteConfig.VersionInfo downloadInfo = GlobalConfig.getInstance().getDownloadInfo();
        // Example: installed code 10 and server code 12 make hasUpdate true; UpdatePolicy then
        // uses the update type from local config and the download URL to decide whether a dialog
        // is shown.
        long apkVersionCode = downloadInfo.getVersionCode();
        long curVersionCode = AssetUtils.getVersionCode(activity, activity.getPackageName());
        String updateType = GlobalConfig.getInstance().getLocalConfig("ug.version.update.type");
        String apkUrl = XPlatform.getInstance().getDownloadUrl();
        boolean hasUpdate = curVersionCode < apkVersionCode;
        boolean showUpdate = UpdatePolicy.checkDialog(hasUpdate, updateType, apkUrl) == UpdatePolicy.DialogDecision.SHOW_DIALOG;
        if (showUpdate) {
            // When the dialog is shown, the parked login resumes only after it is dismissed; every
            // other path resumes at once, so a parked login is never left waiting here.
            UpdateDialog.showUpdateDialog(activity, downloadInfo, new UpdateDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    resumePendingLogin();
                }
            });
        } else {
            if (hasUpdate) {
                Log.w("XSDK", "apk version update skipped. no download url to offer. versionName:" + downloadInfo.getVersionName() + "; versionCode:" + apkVersionCode);
            }
            resumePendingLogin();
        }
    }

    public void login(Activity activity, ILoginListener loginListener, LoginMode loginMode) {
        // The activity and listener are stored before any gate, so parked logins and later init
        // failures report to this caller.
        this.activity = activity;
        this.loginListener = loginListener;
        // Saved params exist only after an earlier doInit passed validation, so a call before any
        // init is refused with code 4 if consent is missing and code 3 otherwise.
        if (SdkManager.shouldRejectLogin(state, initParams != null && initListener != null)) {
            boolean consentMissing = !hasPrivacyConsent(activity);
            Log.e("XSDK", "login called before init. no init params kept. consent missing:" + consentMissing);
            if (loginListener != null) {
                if (consentMissing) {
                    loginListener.onLoginFailed(Constants.UGErrorCode.CONSENT_MISSING,
                            "login refused: privacy consent record not found");
                } else {
                    loginListener.onLoginFailed(3, "sdk not initialized: call init first");
                }
            }
            return;
        }
        // UNINITED with saved params means the earlier init failed; the request is parked and init
        // is rerun with the cached OAID.
        if (state == UNINITED) {
            //挂起登陆请求
            setPendingLogin(loginMode);
            Log.w("XSDK", "sdk now is not initialized. sdk will auto call login after initialized.");
            //用保存的参数自动初始化
            doInit(activity, OaidManager.getOaid(), initParams, initListener);
            return;
        }
        if (state == INITIATING) {
            // During init the request is only parked; the success path of doInit replays it after
            // the version check.
            setPendingLogin(loginMode);
            Log.w("XSDK", "sdk now is initializing. sdk will auto call login after initializing.");
            return;
        }
        // A login already in progress is ignored, and the new listener gets no callback.
        if (state == LOGGING_IN) {
            Log.w("XSDK", "sdk now is login, please don't login repeat. just ignore.");
            return;
        }
        // A finished login is delivered again rather than repeated. The user is marked as not new,
        // state goes to 3, and a LoginManager session is opened. Success is posted to the UI
        // thread and delivered only if acceptIdempotentReply accepts that session ID. A failure on
        // that session drops state back to INITED.
        if (state ==  LOGGED_IN && LoginManager.getInstance().isLoggedIn()) {
            final UUser user =  LoginManager.getInstance().getCurrentUser();
            user.setNewAccount(0);
            Log.w("XSDK", "sdk already logged in. redeliver login success.");
            state = LOGGING_IN;
            final long sessionId =  LoginManager.getInstance().beginLogin(new ILoginListener() {
                @Override
                public void onLoginSuccess(UUser user) {
                }

                @Override
                public void onLoginFailed(int code, String msg) {
                    SdkManager.this.state = INITED;
                    if (SdkManager.this.loginListener != null) {
                        SdkManager.this.loginListener.onLoginFailed(code, msg);
                    }
                }
            });
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (! LoginManager.getInstance().acceptIdempotentReply(sessionId)) {
                        return;
                    }
                    SdkManager.this.state = LOGGED_IN;
                    if (SdkManager.this.loginListener != null) {
                        SdkManager.this.loginListener.onLoginSuccess(user);
                    }
                }
            });
            return;
        }
        if (this.state == UNINITED) {
            Log.e("XSDK", "sdk now is not inited.");
            this.loginListener.onLoginFailed(-1, "sdk is not initialized");
            return;
        }
        // versionCheckPending still set means the version check after init has not yet called
        // resumePendingLogin, so the request waits for it.
        if (versionCheckPending) {
            setPendingLogin(loginMode);
            Log.w("XSDK", "sdk now is checking update. sdk will auto call login after the version check passes.");
            return;
        }
        // State 3 blocks repeated calls until LoginManager answers: success moves to 4, failure
        // back to 2, and restoreLoginState covers a login UI closed with no answer.
        this.state = LOGGING_IN;
        this.loginStartTime = System.currentTimeMillis();
        Log.d("XSDK", "xsdk login begin...");
        LoginManager.getInstance().login(activity, new ILoginListener() {
            @Override
            public void onLoginSuccess(UUser uUser) {
                SdkManager.this.state = LOGGED_IN;
                if (SdkManager.this.loginListener != null) {
                    SdkManager.this.loginListener.onLoginSuccess(uUser);
                }
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                SdkManager.this.state = INITED;
                if (SdkManager.this.loginListener != null) {
                    SdkManager.this.loginListener.onLoginFailed(code, msg);
                }
            }
        }, loginMode);
    }

    private void setPendingLogin(LoginMode loginMode) {
        // Only the first parked request sets the mode; a second call with another mode while one
        // is parked leaves the first mode in place.
        if (!pendingLogin) {
            pendingLoginMode = loginMode;
        }
        pendingLogin = true;
    }

    public void setExitHandler(IExitHandler exitHandler) {
        this.exitHandler = exitHandler;
    }

    private void exitGame() {
        // A host handler that returns true takes over the exit; otherwise the host task is
        // finished and the process ends with status 0.
        if (exitHandler != null && exitHandler.onExitGame()) {
            return;
        }
        Activity hostActivity = LoginManager.getInstance().getHostActivity();
        if (hostActivity != null && !hostActivity.isFinishing()) {
            hostActivity.finishAffinity();
        }
        System.exit(0);
    }

    public void exit() {
        // Logs out with reason 3 first, which drops any parked login without a failure callback,
        // then exits.
        this.logout(Constants.LogoutReason.AGE_LIMIT);
        exitGame();
    }


//==============================登出===================================


    public void setAutoLogin(boolean isAutoLogin) {
        // The auto-login flag is stored per uid of the current user; without a current user the
        // call is ignored.
        UUser currUser = LoginManager.getInstance().getCurrentUser();
        if (currUser == null) {
            Log.w("XSDK", "switch auto login ignored. no current account.");
            return;
        }
        AutoLoginPrefs.setAutoLoginEnabled(currUser.getUid(), isAutoLogin);
    }

    private void handleTokenInvalid() {
        // Ignored when nobody is logged in; otherwise both the stored token and the in-memory
        // token are cleared before logout with reason 4.
        if (!LoginManager.getInstance().isLoggedIn()) {
            Log.w("XSDK", "token invalid ignored. curr is not login state.");
            return;
        }
        Log.w("XSDK", "token invalid. begin to logout.");
        UUser curUser = LoginManager.getInstance().getCurrentUser();
        if (curUser != null) {
            AccountStore.getInstance().invalidateToken(curUser.getUid());
            curUser.setToken("");
        }
        this.logout(Constants.LogoutReason.TOKEN_INVALID);
    }

    /**
     * 登出统一入口，非主线程调用时切到主线程执行
     */
    public void logout(final int reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SdkManager.this.logout(reason);
                }
            });
            return;
        }
        // A logout before init only logs a warning; the rest still runs, and clampLoginState
        // leaves states 0 and 1 unchanged.
        if (this.state < INITED) {
            Log.w("XSDK", "logout called before init. state stays:" + this.state);
        }
        // State drops to INITED first, so a login started from the callbacks below is not ignored
        // as already running; then LoginManager logs out, the parked login is cancelled and the
        // host listener hears the reason.
        this.state = clampLoginState(this.state);
        LoginManager.getInstance().logout(reason);
        cancelPendingLogin(reason);
        if (this.logoutListener != null) {
            this.logoutListener.onLogout(reason);
        }
    }

    private void cancelPendingLogin(int reason) {
        if (!pendingLogin) {
            return;
        }
        pendingLogin = false;
        pendingLoginMode = LoginMode.INTERACTIVE;
        // Reason 3, from exit, drops the parked login silently; every other reason fails it with
        // code 6.
        if (reason == Constants.LogoutReason.AGE_LIMIT) {
            Log.w("XSDK", "pending login dropped by age limit logout.");
            return;
        }
        Log.w("XSDK", "pending login cancelled by logout. reason:" + reason);
        if (loginListener != null) {
            loginListener.onLoginFailed(Constants.UGErrorCode.CANCELLED, "sdk login interrupted by logout");
        }
    }

    private void notifySubmitRoleSuccess() {
        if (submitRoleListener != null) {
            submitRoleListener.onSubmitRoleSuccess();
        }
    }

    private void notifySubmitRoleFailed(int code, String message) {
        if (submitRoleListener != null) {
            submitRoleListener.onSubmitRoleFailed(code, message);
        }
    }

    public void submitRoleData(Activity activity, URoleData roleData) {
        try {
            // Statistics run first, even when nobody is logged in. A failure here, including a
            // null type unboxed by the switch, is only logged, and the upload checks still run.
            // Types other than 1, 2 and 3 are not tracked.
            switch (roleData.getType()) {
                case 1:
                    AnalyticsTracker.getInstance().trackRoleCreate(roleData);
                    break;
                case 2:
                    AnalyticsTracker.getInstance().trackRoleEnter(roleData);
                    break;
                case 3:
                    AnalyticsTracker.getInstance().trackRoleLevelUp(roleData);
                    break;
            }
        } catch (Exception e) {
            Log.e("XSDK", "submitGameData failed with exception. msg:" + e.getMessage(), e);
        }
        try {
            // The checks report through submitRoleListener: code 7 when nobody is logged in, and
            // code 3 for a null or non-positive type or a missing server or role ID.
            if (!LoginManager.getInstance().isLoggedIn()) {
                Log.e("XSDK", "submitGameData failed. curr no login.");
                notifySubmitRoleFailed(Constants.UGErrorCode.NOT_LOGGED_IN, "submit role failed. sdk is not login.");
                return;
            }
            if (roleData.getType() == null || roleData.getType() <= 0 || TextUtils.isEmpty(roleData.getServerID()) ||
                    TextUtils.isEmpty(roleData.getRoleID())) {
                Log.e("XSDK", "submitGameData failed. invalid params.");
                notifySubmitRoleFailed(Constants.UGErrorCode.INVALID_PARAMS, "submit role failed. invalid params.");
                return;
            }
            final UUser user = LoginManager.getInstance().getCurrentUser();
            // Uploads with the uid and token of the current user and this device's ID.
            RoleUploader.uploadRole(roleData, user.getUid(), user.getToken(),
                    DeviceIdUtils.getDeviceId(activity), new ResultCallback<Object>() {
                        @Override
                        public void onSuccess(Object data) {
                            Log.d("XSDK", "submitGameData success");
                            notifySubmitRoleSuccess();
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            Log.e("XSDK", "submitGameData failed. msg:" + msg);
                            // Server code 2 maps to 8; any other failure maps to 1.
                            notifySubmitRoleFailed(code == 2 ? 8 : 1, msg);
                        }
                    });
        } catch (Exception e) {
            Log.e("XSDK", "submitGameData failed with exception. msg:" + e.getMessage(), e);
        }
    }

}
