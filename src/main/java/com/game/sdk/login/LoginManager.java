/*
 * Keeps one process-wide login state and drives it through three entry paths: silent device login,
 * interactive pages with an optional auto-login picker or one-login, and saved-token login. Each
 * attempt advances loginSequence, and every asynchronous result carries the value it started
 * under, so failLogin, handleLoginResult and the other result handlers drop anything from a login
 * that logout, a reset or a newer attempt has ended. A successful result is stored, passes the
 * optional real-name check and then the age limit, and only enterGame clears loggingIn, marks the
 * user logged in and calls the listener. Two weak-reference registries track open SDK views and
 * login surfaces, so logout, reset and host destruction can close or forget them. Lifecycle hooks
 * pause and resume the online session.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.service.login.ILoginListener;
import com.game.sdk.ui.utils.HostSystemBars;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LoginManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LoginManager instance;
    /**
     * Replaced by login and onSdkInitialized; login pages, tips, the floating icon and the
     * real-name check open against it.
     */
    private Activity hostActivity;          //curr page context
    /**
     * Set true only in enterGame and cleared by clearCurrentUser and logout; isLoggedIn also
     * requires currentUser to be non-null.
     */
    private boolean loggedIn;
    private UUser currentUser;
    private UserCenterDrawer userCenterView; // 个人中心
    private ILoginListener loginListener;    // 登录结果监听
    /**
     * True from the moment a login starts until it succeeds, fails, is declined, logged out or
     * reset; the synchronized starters read it to ignore a second login while one is in flight.
     */
    private volatile boolean loggingIn = false;          // 是否正在登录中
    /**
     * Reset to INTERACTIVE whenever a login ends either way; unwindRejectedLogin reads it to choose
     * the saved-token branch.
     */
    private LoginMode loginMode = LoginMode.INTERACTIVE;
    /**
     * Set when onHostPaused stops the online session of a logged-in user, so onHostResume restarts
     * it once.
     */
    private boolean pendingResume = false;
    /**
     * Weak, so a picker dialog that is gone can be collected even if clearPicker was never called.
     */
    private WeakReference<AutoLoginDialog> pickerRef;
    /**
     * Session counter: every new login, logout and reset adds one, and each asynchronous step
     * captures the value it began under. Example: a login starts at 4, logout moves the counter to
     * 5, and the late reply tagged 4 fails isCurrentSession and is logged and ignored.
     */
    private volatile long loginSequence;

    private LoginManager() {
    }

    /**
     * This interface and the four below it, with their default field instances, route URL
     * building, view creation, tips, page launching and main-thread posting through replaceable
     * fields; the rest of the class only calls these fields.
     */
    interface UserCenterUrlProvider {
        String getUserCenterUrl(Activity activity);

    }

    UserCenterUrlProvider userCenterUrlProvider = new UserCenterUrlProvider() {
        @Override
        public String getUserCenterUrl(Activity activity) {
            return UserCenterDrawer.buildUserCenterUrl();
        }

    };

    interface UserCenterViewFactory {
        UserCenterDrawer createUserCenterView(Activity activity);

    }

    UserCenterViewFactory userCenterViewFactory = new UserCenterViewFactory() {
        @Override
        public UserCenterDrawer createUserCenterView(Activity activity) {
            return new UserCenterDrawer(activity);
        }

    };

    interface TipPresenter {
        void showTip(Context ctx, String tip);

    }

    TipPresenter tipPresenter = new TipPresenter() {
        @Override
        public void showTip(Context ctx, String tip) {
            // A tip starting with "R.string" is looked up as a resource name; anything else,
            // including null, goes to showTip as literal text.
            if (tip != null && tip.startsWith("R.string")) {
                ResourceUtils.showTipByResName(ctx, tip);
            } else {
                ResourceUtils.showTip(ctx, tip);
            }

        }

    };

    public interface LoginPageLauncher {
        void showRealNameFlow(Activity activity);

        void showLoginDialog(Activity activity, boolean quickLoginFirst, boolean restoreLastAccount);

    }

    /**
     * showRealNameFlow opens RealNameFlow and is used by openRealNameFlow; showLoginDialog opens
     * LoginDialog and is used by showLoginPage.
     */
    LoginPageLauncher loginPageLauncher = new LoginPageLauncher() {
        @Override
        public void showRealNameFlow(Activity activity) {
            new RealNameFlow(activity).show();

        }

        @Override
        public void showLoginDialog(Activity activity, boolean quickLoginFirst, boolean restoreLastAccount) {
            new LoginDialog(activity, quickLoginFirst, restoreLastAccount).show();

        }

    };

    interface MainThreadRunner {
        void post(Runnable runnable);

        boolean isOnMainThread();

    }

    MainThreadRunner mainThreadRunner = new MainThreadRunner() {
        @Override
        public void post(Runnable runnable) {
            // Posting defers the runnable to a later turn of the main loop even when the caller is
            // already on the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override
        public boolean isOnMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

    };

    /**
     * Weak references let a view that never unregisters be collected. dialogRegistry feeds
     * dismissAllViews and findRegistered; loginSurfaceRegistry decides whether any login UI is
     * still open.
     */
    private final List<WeakReference<Object>> dialogRegistry = new ArrayList<>();
    private final List<WeakReference<Object>> loginSurfaceRegistry = new ArrayList<>();

    /**
     * Adds the view once. While scanning, it drops cleared references and returns early if the
     * same instance, compared by identity rather than equals, is already listed. Null is ignored.
     */
    public void registerView(Object view) {
        if (view == null) return;
        synchronized (dialogRegistry) {
            Iterator<WeakReference<Object>> it = dialogRegistry.iterator();
            while (it.hasNext()) {
                Object existing = it.next().get();
                if (existing == null) {
                    it.remove();
                } else if (existing == view) {
                    return;
                }

            }
            dialogRegistry.add(new WeakReference<Object>(view));
        }
    }

    /**
     * Removes every entry for this instance and prunes cleared references in the same pass.
     */
    public void unregisterView(Object view) {
        if (view == null) return;
        synchronized (dialogRegistry) {
            Iterator<WeakReference<Object>> it = dialogRegistry.iterator();
            while (it.hasNext()) {
                Object existing = it.next().get();
                if (existing == null || existing == view) {
                    it.remove();
                }

            }
        }
    }

    /**
     * Same deduplication and pruning as registerView, applied to the login-surface list.
     */
    public void registerSurface(Object surface) {
        if (surface == null) return;
        synchronized (loginSurfaceRegistry) {
            Iterator<WeakReference<Object>> it = loginSurfaceRegistry.iterator();
            while (it.hasNext()) {
                Object existing = it.next().get();
                if (existing == null) {
                    it.remove();
                } else if (existing == surface) {
                    return;
                }

            }
            loginSurfaceRegistry.add(new WeakReference<Object>(surface));
        }
    }

    public void unregisterLoginSurface(Object surface) {
        if (surface == null) return;
        synchronized (loginSurfaceRegistry) {
            Iterator<WeakReference<Object>> it = loginSurfaceRegistry.iterator();
            while (it.hasNext()) {
                Object existing = it.next().get();
                if (existing == null || existing == surface) {
                    it.remove();
                }

            }
        }
    }

    /**
     * Returns the first live entry, in registration order, that is an instance of type, or null.
     * Cleared references never match because isInstance(null) is false.
     */
    private static <T> T findRegistered(List<WeakReference<Object>> registry, Class<T> type) {
        synchronized (registry) {
            for (WeakReference<Object> ref : registry) {
                Object obj = ref.get();
                if (type.isInstance(obj)) {
                    return type.cast(obj);
                }

            }
        }
        return null;
    }

    public void dismissAllViews() {
        // Object.class matches every live entry, so this dismisses everything in dialogRegistry.
        dismissViewsOf(Object.class);
    }

    private void dismissViewsOf(Class<?> type) {
        // Targets are copied under the lock and dismissed after it is released. A dismiss that
        // calls unregisterView therefore does not change the list while it is being iterated, and
        // dialog code never runs while the lock is held.
        List<Object> targets = new ArrayList<>();
        synchronized (dialogRegistry) {
            for (WeakReference<Object> ref : dialogRegistry) {
                Object obj = ref.get();
                if (type.isInstance(obj)) {
                    targets.add(obj);
                }

            }
        }
        for (Object target : targets) {
            // Each dismissal is caught on its own, so one failing view does not stop the rest from
            // closing.
            try {
                if (target instanceof Dialog) {
                    ((Dialog) target).dismiss();
                } else if (target instanceof RealNameTipDialog) {
                    ((RealNameTipDialog) target).dismiss();
                } else {
                    Log.w("XSDK", "unknown sdk view type in registry. " + target.getClass().getName());
                }

            } catch (Exception e) {
                Log.e("XSDK", "close sdk view failed. " + target.getClass().getName(), e);
            }

        }
        // Only cleared references are pruned here; dismissed views stay listed until they
        // unregister or are collected.
        synchronized (dialogRegistry) {
            Iterator<WeakReference<Object>> it = dialogRegistry.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }

            }
        }
    }

    /**
     * Uses the same copy-then-close pattern as dismissViewsOf, but only Dialog instances can be
     * closed; other types are logged and left open.
     */
    public void closeLoginSurfaces() {
        List<Object> targets = new ArrayList<>();
        synchronized (loginSurfaceRegistry) {
            for (WeakReference<Object> ref : loginSurfaceRegistry) {
                Object obj = ref.get();
                if (obj != null) {
                    targets.add(obj);
                }

            }
        }
        for (Object target : targets) {
            try {
                if (target instanceof Dialog) {
                    ((Dialog) target).dismiss();
                } else {
                    Log.w("XSDK", "unknown login surface type in registry. " + target.getClass().getName());
                }

            } catch (Exception e) {
                Log.e("XSDK", "close login surface failed. " + target.getClass().getName(), e);
            }

        }
        synchronized (loginSurfaceRegistry) {
            Iterator<WeakReference<Object>> it = loginSurfaceRegistry.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }

            }
        }
    }

    /**
     * Prunes cleared references first, so a collected surface does not count as still showing.
     */
    public boolean hasLoginSurfaces() {
        synchronized (loginSurfaceRegistry) {
            Iterator<WeakReference<Object>> it = loginSurfaceRegistry.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }

            }
            return !loginSurfaceRegistry.isEmpty();
        }
    }

    /**
     * Suppresses auto-login for the departing uid, drops the user and closes only
     * RealNameTipDialog views. It leaves loginSequence and loggingIn alone, so an in-flight login
     * keeps its session.
     */
    public void clearCurrentUser() {
        UUser departing = currentUser;
        if (departing != null) {
            AutoLoginPrefs.suppress(departing.getUid());
        }
        currentUser = null;
        loggedIn = false;
        dismissViewsOf(RealNameTipDialog.class);
        AgeLimitManager.getInstance().reset();

    }

    /**
     * Applies a real-name result only to the session that asked for it. Returns the updated
     * current user, or null when that session is over or no user is held.
     */
    public UUser onRealNameVerified(int age, long sequence) {
        if (isCurrentSession(sequence) && currentUser != null) {
            currentUser.setNeedRealName(false);
            currentUser.setAge(age);
            return currentUser;

        }
        Log.w("XSDK", "real name result dropped. the login it belongs to is already over.");
        return null;
    }

    /**
     * Returns true after clearing the bind flag, or false with nothing changed when the session is
     * stale or no user is held.
     */
    public boolean onPhoneBindResult(long sequence) {
        if (isCurrentSession(sequence) && currentUser != null) {
            currentUser.setNeedBind(false);
            return true;

        }
        Log.w("XSDK", "phone bind result dropped. the login it belongs to is already over.");
        return false;
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Ends the current login as failed: clears loggingIn, resets the mode and reports the code
     * mapped through mapErrorCode. A stale sequence returns false with no side effects, which
     * tells callers to stop. The loginType argument only appears in the log.
     */
    public boolean failLogin(int loginType, int code, String msg, long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "login failure dropped. the login it belongs to is already over. login type:" + loginType + ";code:" + code);
            return false;

        }
        loggingIn = false;
        this.loginMode = LoginMode.INTERACTIVE;

        Log.e("XSDK", "sdk login failed. login type:" + loginType + ";error msg:" + msg + ";code:" + code);

        if (loginListener != null) {
            loginListener.onLoginFailed(mapErrorCode(code), msg);
        }
        return true;
    }

    /**
     * Like failLogin, except the code reaches the listener unmapped; 5 and 7 from the saved-token
     * paths stay 5 and 7.
     */
    boolean failSavedTokenLogin(int code, String msg, long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "saved token login failure dropped. the login it belongs to is already over. code:" + code);
            return false;

        }
        loggingIn = false;
        this.loginMode = LoginMode.INTERACTIVE;

        Log.e("XSDK", "sdk saved token login failed. code:" + code + ";error msg:" + msg);

        if (loginListener != null) {
            loginListener.onLoginFailed(code, msg);
        }
        return true;
    }

    /**
     * Example: 2 becomes 8 and 3 stays 3. Every other value, including -1 from runSafely, becomes
     * 1.
     */
    static int mapErrorCode(int code) {
        if (code == 2) {
            return 8;
        } else if (code == 3) {
            return 3;
        } else {
            return 1;
        }

    }

    public long getSessionId() {
        return loginSequence;
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }

    public boolean isCurrentSession(long sequence) {
        return sequence == loginSequence;
    }

    /**
     * Marks a login in flight and takes over the listener without advancing loginSequence. The
     * returned value is the session already current, so callbacks tagged with it stay valid until
     * the next login, logout or reset.
     */
    public long beginLogin(ILoginListener listener) {
        loggingIn = true;
        this.loginListener = listener;
        return loginSequence;
    }

    /**
     * Stores the user, saves the account and re-enables auto-login for its uid. loggingIn stays
     * true because enterGame finishes the login. A stale sequence returns false and changes
     * nothing.
     */
    public boolean handleLoginResult(UUser user, long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "login result dropped. the login it belongs to is already over.");
            return false;

        }
        currentUser = user;
        AccountStore.getInstance().saveAccount(currentUser);
        AutoLoginPrefs.unsuppress(currentUser.getUid());
        return true;
    }

    /**
     * Only clears the in-flight flag; the user, listener and mode are left as they are.
     */
    public boolean acceptIdempotentReply(long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "idempotent login reply dropped. the login is already over by logout.");
            return false;

        }
        loggingIn = false;
        return true;
    }

    public boolean isCurrentToken(String token) {
        // currentUser is read once, so a logout between the checks cannot null it mid-expression;
        // a null or empty token never matches.
        UUser snapshot = currentUser;
        return snapshot != null && token != null && token.length() > 0 && token.equals(snapshot.getToken());
    }

    /**
     * The tip is shown only while the given session is current; the return value reports whether
     * it was.
     */
    public boolean showLoginTip(Context context, String tip, long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "login tip dropped. the login it belongs to is already over.");
            return false;

        }
        tipPresenter.showTip(context, tip);
        return true;
    }

    void handleSilentLoginRevoke(int code, String msg, JSONObject data, long sequence) {
        // Hands a revoke-class response from the silent path to RevokeLoginFlow with mode SILENT,
        // login type 3 and silentRevokeCallback, which routes the outcome back into this class.
        RevokeLoginFlow.handleResponse(RevokeLoginFlow.LoginType.SILENT, Constants.LoginType.Silent, null, code, msg,
                data, sequence, silentRevokeCallback);

    }

    private final RevokeLoginFlow.RevokeCallback silentRevokeCallback = new RevokeLoginFlow.RevokeCallback() {
        @Override
        public void onOutcome(RevokeLoginFlow.Outcome outcome, int code, String msg, long sequence) {
            // A cancel is a player decline; every other outcome fails the login with login type 3.
            if (outcome == RevokeLoginFlow.Outcome.CANCEL_LOGIN) {
                declineSilentLogin(sequence);
            } else {
                failLogin(Constants.LoginType.Silent, code, msg, sequence);
            }

        }

        @Override
        public void onLoginSuccess(UUser u, long sequence) {
            // Success continues through the real-name gate against whatever hostActivity is at
            // that moment.
            proceedWithActivityUser(hostActivity, u, sequence);
        }

        @Override
        public Activity getActivity() {
            return hostActivity;
        }

    };

    /**
     * Always records the host. OneLoginHelper is initialised only when isOneLoginEnabled() is
     * true; otherwise nothing else happens.
     */
    public void onSdkInitialized(Activity act) {
        hostActivity = act;
        if (GlobalConfig.getInstance().isOneLoginEnabled()) {
            String secret = GlobalConfig.getInstance().getOneLoginKey();
            OneLoginHelper.getInstance().init(act, secret, new SessionCallback() {
                @Override
                public void onUserVerified(UUser user, long sequence) {
                    // handleLoginResult drops stale sessions, so nothing below runs for an ended
                    // login.
                    if (!handleLoginResult(user, sequence)) return;
                    // When isIdcLoginEnabled() is true and the user still needs real-name,
                    // success waits for RealNameVerifier. The user passed to onUserReady is
                    // unused, because onLoginSuccess reads currentUser.
                    if (GlobalConfig.getInstance().isIdcLoginEnabled() && currentUser.isNeedRealName()) {
                        RealNameVerifier.getInstance().start(act, new UserCallback() {
                            @Override
                            public void onUserReady(UUser user) {
                                onLoginSuccess();
                            }

                        });
                    } else {
                        onLoginSuccess();
                    }

                }

                @Override
                public void onFailed(String msg, long sequence) {
                    if (!isCurrentSession(sequence)) {
                        Log.w("XSDK", "one login failure dropped. the login it belongs to is already over.");
                        return;
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        ResourceUtils.showTip(hostActivity, msg);
                    }
                    // Shows the message if there is one, then falls back to the login page with
                    // both options false.
                    showLoginPage(false, false);
                }

            });
        }

    }

    public UUser getCurrentUser() {
        return currentUser;
    }

    public void login(Activity activity, ILoginListener listener, LoginMode type) {
        hostActivity = activity;
        loginListener = listener;
        loginMode = type;

        // Stats record the start before dispatch, so they count calls that a starter then ignores.
        AnalyticsTracker.getInstance().onLoginStart();

        // 使用本地token登录
        if (type == LoginMode.SAVED_TOKEN) {
            loginWithSavedToken();
            return;
        }

        if (GlobalConfig.getInstance().isSilentMode()) {
            loginWhenReady(activity);
        } else {
            loginInteractive();
        }

    }

    /**
     * synchronized together with the loggingIn check, so two concurrent callers cannot both start.
     * The winner advances the session and binds it into UserLoginCallback, which ties the network
     * reply to this attempt.
     */
    private synchronized void loginWhenReady(Activity activity) {
        if (loggingIn) {
            Log.w("XSDK", "sdk now is logining... just ignored");
            return;
        }
        loggingIn = true;
        loginSequence += 1;
        long sequence = loginSequence;
        ResultCallback<UUser> callback = new UserLoginCallback(this, activity, sequence);
        AccountApi.silentLogin(DeviceIdUtils.getDeviceId(activity), callback);
    }

    /**
     * Starts a new session, clears the LoginStateManager agreement, then picks one of three entry points
     * from the latest saved account.
     */
    private synchronized void loginInteractive() {
        if (loggingIn) {
            Log.w("XSDK", "sdk now is logining... just ignored");
            return;
        }
        loggingIn = true;
        loginSequence += 1;
        LoginStateManager.getInstance().clearAgreement();

        AccountStore.Account latest = AccountStore.getInstance().getLatestAccount();

        // 自动登录
        if (AutoLoginPrefs.isAutoLoginEligible(latest)) {
            // When that account may auto-login, the picker dialog runs first and its result
            // chooses the login page options.
            AutoLoginDialog picker = new AutoLoginDialog(hostActivity, latest);
            picker.setResultListener(new AutoLoginDialog.AutoLoginResultListener() {
                @Override
                public void onFinish(boolean revealAllAccounts, boolean dismissible) {
                    // Example: revealAllAccounts true and dismissible false give quickLoginFirst
                    // false, so showLoginPage(false, true); revealAllAccounts false always gives a
                    // first argument of true.
                    boolean quickLoginFirst = dismissible || !revealAllAccounts;
                    showLoginPage(quickLoginFirst, revealAllAccounts);
                }

            });
            picker.show();
            return;
        }

        // With no saved account, isOneLoginEnabled() true and getMainLoginUiType() exactly 1,
        // OneLoginHelper takes over instead of a page.
        if (latest == null && GlobalConfig.getInstance().isOneLoginEnabled() && GlobalConfig.getInstance().getMainLoginUiType() == 1) {
            OneLoginHelper.getInstance().startLogin(hostActivity);
            return;
        }

        // Default: the quick-login page first when an account is saved, with no prefill.
        showLoginPage(true, false);
    }

    /**
     * 在主线程上打开sdk页面；不在主线程时投递到主线程，
     * 执行前确认所属的登录会话尚未结束。
     */
    private void runWhenHostReady(Activity host, Runnable uiThreadStep) {
        // Captured at the call. On the main thread the step runs at once, because the session
        // cannot change in between; a posted step rechecks it and is dropped after a logout or a
        // newer login.
        final long sequence = loginSequence;
        if (mainThreadRunner.isOnMainThread()) {
            runSafely(host, uiThreadStep, sequence);
        } else {
            mainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrentSession(sequence)) {
                        Log.w("XSDK", "open sdk page dropped. the login it belongs to is already over.");
                        return;
                    }
                    runSafely(host, uiThreadStep, sequence);
                }

            });
        }

    }

    private void runSafely(Activity host, Runnable uiThreadStep, long sequence) {
        // A missing, finishing or destroyed host fails the login with -1, reported as 1, instead
        // of opening a page. A BadTokenException from a vanished window is failed the same way;
        // other exceptions propagate.
        if (host == null || host.isFinishing() || host.isDestroyed()) {
            failLogin(Constants.LoginType.None, -1, "sdk login page not shown. the host activity is finishing or destroyed", sequence);
            return;
        }
        try {
            uiThreadStep.run();
        } catch (WindowManager.BadTokenException e) {
            Log.e("XSDK", "open sdk page failed. the host window is gone.", e);
            failLogin(Constants.LoginType.None, -1, "sdk login page not shown. the host activity is finishing or destroyed", sequence);
        }

    }

    private void showLoginPage(final boolean quickLoginFirst, final boolean restoreLastAccount) {
        // The host is captured now, so a later change to hostActivity does not redirect this page.
        final Activity activity = hostActivity;
        runWhenHostReady(activity, new Runnable() {
            @Override
            public void run() {
                loginPageLauncher.showLoginDialog(activity, quickLoginFirst, restoreLastAccount);
            }

        });
    }

    /**
     * Uses the same guard as the other starters. When no saved account is eligible, it fails at
     * once with code 7, which also clears loggingIn.
     */
    private synchronized void loginWithSavedToken() {
        if (loggingIn) {
            Log.w("XSDK", "sdk now is logining... just ignored");
            return;
        }
        loggingIn = true;
        loginSequence += 1;
        long sequence = loginSequence;
        AccountStore.Account latest = AccountStore.getInstance().getLatestAccount();
        if (!AutoLoginPrefs.isAutoLoginEligible(latest)) {
            Log.w("XSDK", "saved token login: no eligible account on this device.");
            failSavedTokenLogin(Constants.UGErrorCode.NOT_LOGGED_IN, "no saved token is available for login on this device",
                    sequence);
            return;
        }
        // Each result from either callback carries its sequence back, so failLogin,
        // failSavedTokenLogin, declineSavedToken and handleLoginResult drop stale ones.
        TokenLoginFlow.startTokenLogin(hostActivity, RevokeLoginFlow.LoginType.SAVED_TOKEN, latest, sequence, new TokenLoginFlow.LoginCallback() {
            @Override
            public void onSuccess(UUser user, long sequence) {
                proceedWithUser(user, sequence);
            }

            @Override
            public void onTokenInvalid(String message, long sequence) {
                // A token-invalid result counts as a saved-token failure with code 5, passed on
                // unmapped.
                failSavedTokenLogin(Constants.UGErrorCode.TOKEN_INVALID, message, sequence);
            }

            @Override
            public void onError(int code, String message, long sequence) {
                // Errors report the account's own login type, which is only logged; the code is
                // mapped.
                failLogin(latest.getLoginType(), code, message, sequence);
            }

            @Override
            public void runOnMainThread(Runnable r) {
                RevokeLoginFlow.post(r);
            }

            @Override
            public void onCodeFailure(int errorCode, String message, long sequence) {
                failLogin(latest.getLoginType(), errorCode, message, sequence);
            }

        }, new RevokeLoginFlow.RevokeCallback() {
            @Override
            public void onOutcome(RevokeLoginFlow.Outcome outcome, int code, String msg, long sequence) {
                if (outcome == RevokeLoginFlow.Outcome.CANCEL_LOGIN) {
                    declineSavedToken(sequence);
                } else {
                    // FAIL_LOGIN_CLEAR_TOKEN also invalidates the stored token for this uid before
                    // the failure is reported.
                    if (outcome == RevokeLoginFlow.Outcome.FAIL_LOGIN_CLEAR_TOKEN) {
                        AccountStore.getInstance().invalidateToken(latest.getUid());
                    }
                    failLogin(latest.getLoginType(), code, msg, sequence);
                }

            }

            @Override
            public void onLoginSuccess(UUser u, long sequence) {
                proceedWithUser(u, sequence);
            }

            @Override
            public Activity getActivity() {
                return hostActivity;
            }

        });

    }

    /**
     * The shared continuation after a network success: store the user, pass the real-name gate on
     * the given activity, then onLoginSuccess.
     */
    void proceedWithActivityUser(Activity activity, UUser user, long sequence) {
        if (!handleLoginResult(user, sequence)) return;
        if (GlobalConfig.getInstance().isIdcLoginEnabled() && currentUser.isNeedRealName()) {
            RealNameVerifier.getInstance().start(activity, new UserCallback() {
                @Override
                public void onUserReady(UUser user) {
                    onLoginSuccess();
                }

            });
        } else {
            onLoginSuccess();
        }

    }

    /**
     * Same steps as proceedWithActivityUser, with hostActivity used for the real-name check.
     */
    private void proceedWithUser(UUser user, long sequence) {
        if (!handleLoginResult(user, sequence)) return;
        if (GlobalConfig.getInstance().isIdcLoginEnabled() && currentUser.isNeedRealName()) {
            RealNameVerifier.getInstance().start(hostActivity, new UserCallback() {
                @Override
                public void onUserReady(UUser user) {
                    onLoginSuccess();
                }

            });
        } else {
            onLoginSuccess();
        }
    }

    public void setPicker(AutoLoginDialog dialog) {
        // The stored picker receives pause and resume from onHostPaused and onHostResume.
        pickerRef = new WeakReference<AutoLoginDialog>(dialog);
    }

    private AutoLoginDialog getPicker() {
        WeakReference<AutoLoginDialog> ref = pickerRef;
        return ref == null ? null : ref.get();
    }

    /**
     * Clears only when the stored dialog is this one, so an older dialog closing late does not
     * drop a newer picker.
     */
    public void clearPicker(AutoLoginDialog dialog) {
        WeakReference<AutoLoginDialog> ref = pickerRef;
        if (ref != null && ref.get() == dialog) {
            pickerRef = null;
        }

    }

    /**
     * Captures the session now and posts the work through RevokeLoginFlow.post. It drops the work
     * if the session changed or the token no longer belongs to the current user. A logged-in user
     * goes to SdkManager.onTokenInvalid, a login in flight goes to unwindRejectedLogin, and otherwise
     * nothing happens.
     */
    public void onTokenRejected(final String token, final String message) {
        final long sequence = loginSequence;
        RevokeLoginFlow.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentSession(sequence) || !isCurrentToken(token)) {
                    Log.w("XSDK", "token rejected response dropped. it is not the token of the session any more.");
                    return;
                }
                if (isLoggedIn()) {
                    SdkManager.getInstance().onTokenInvalid();
                } else if (loggingIn) {
                    unwindRejectedLogin(message);
                }

            }

        });
    }

    /**
     * Requires a non-null currentUser, which the isCurrentToken check in onTokenRejected guarantees.
     * It invalidates the stored token, then unwinds in order: saved-token mode, an open
     * RealNameFlow, a registered LoginDialog, and otherwise a tip and a reopened page.
     */
    private void unwindRejectedLogin(String message) {
        AccountStore.getInstance().invalidateToken(currentUser.getUid());
        RealNameFlow rnFlow = findRegistered(dialogRegistry, RealNameFlow.class);
        // In saved-token mode no page is reopened: the RealNameFlow is dismissed, the user cleared
        // and the login failed with code 5.
        if (loginMode == LoginMode.SAVED_TOKEN) {
            if (rnFlow != null) {
                rnFlow.dismiss();
            }
            long sequence = getSessionId();
            clearCurrentUser();
            failSavedTokenLogin(Constants.UGErrorCode.TOKEN_INVALID, message, sequence);
            return;
        }
        if (rnFlow != null) {
            // An open RealNameFlow handles the close itself, and the login stays in flight.
            rnFlow.onCloseRequested();
            return;
        }
        LoginDialog loginDialog = findRegistered(loginSurfaceRegistry, LoginDialog.class);
        if (loginDialog != null) {
            // On the real-name or bind page the dialog handles the close; on any other page only
            // the user is dropped and the dialog stays open for another try.
            if (loginDialog.isOnRealNameOrBindPage()) {
                loginDialog.onCloseRequested();
            } else {
                clearCurrentUser();
            }
            return;
        }
        // With no login UI open, the message becomes a tip, the user and the LoginStateManager
        // agreement are cleared, and retryLogin reopens the page in the same session.
        showLoginTip(hostActivity, message, getSessionId());
        clearCurrentUser();
        LoginStateManager.getInstance().clearAgreement();
        retryLogin();
    }

    public void onLoginSuccess() {
        Log.d("XSDK", "sdk login success. ");
        if (currentUser == null) {
            Log.e("XSDK", "onLoginSuccess failed. curr login User is null");
            return;
        }
        // The age check runs under the current session. When it is not allowed, loggingIn stays
        // true and the listener hears nothing from this path.
        final long sequence = getSessionId();
        AgeLimitManager.getInstance().start(hostActivity, currentUser, new AgeLimitManager.LimitCallback() {
            @Override
            public void onResult(boolean allow) {
                if (!allow) {
                    Log.d("XSDK", "curr can not enter game. because of age limit.");
                    return;
                }
                enterGame(sequence);
            }

        }, sequence);
    }

    private void enterGame(long sequence) {
        // Three guards: the session must still be current, the user not cleared and a login in
        // flight. A duplicate success, or one that arrives after logout, does nothing.
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "enter game dropped. the login it belongs to is already over.");
            return;
        }
        if (currentUser == null) {
            Log.w("XSDK", "enter game ignored. curr login user is already cleared by logout.");
            return;
        }
        if (!loggingIn) {
            Log.w("XSDK", "enter game ignored. no login is in flight.");
            return;
        }
        // State is settled before the listener runs, so a listener that logs out or starts a new
        // login sees this one as finished.
        loggingIn = false;
        loginMode = LoginMode.INTERACTIVE;
        loggedIn = true;

        // For a new account the register stat is sent before the login stat.
        if (currentUser.isNewAccount()) {
            AnalyticsTracker.getInstance().onRegister(currentUser.getAccountType(), currentUser, true);
        }
        AnalyticsTracker.getInstance().onLogin(currentUser.getAccountType(), currentUser, true);

        if (loginListener != null) {
            loginListener.onLoginSuccess(currentUser);
        }
        // The listener may log out or start another login, which advances loginSequence; the icon,
        // online session and notice are then skipped.
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "enter game tail skipped. the login was ended inside the success callback.");
            return;
        }

        showFloatingView(hostActivity);

        OnlineManager.getInstance().startGame(hostActivity, currentUser);

        NoticeManager.getInstance().showNoticeWithSession(hostActivity, Constants.NoticePosType.AFTER_LOGIN, sequence);
    }

    public boolean isLoggedIn() {
        return loggedIn && currentUser != null;
    }

    /**
     * Needs a live activity and a user. It skips with a log when isFloatingViewEnabled() is false or
     * the user hid the icon, and even then it shows the icon only when isLoggedIn().
     */
    public void showFloatingView(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (currentUser == null) {
            return;
        }
        String skipMsg = null;
        if (!GlobalConfig.getInstance().isFloatingViewEnabled()) {
            skipMsg = "floating view is hide for curr game. if you want to show, you can switch it in the management console.";
        } else if (currentUser.isHideFloatingView()) {
            skipMsg = "floating view is hide from user center. don't show floating view.";
        } else {
            if (isLoggedIn()) {
                FloatIcon.getInstance().show(activity);
                FloatIcon.getInstance().setCallback(new FloatIcon.ClickCallback() {
                    @Override
                    public void onIconClick() {
                        Log.d("XSDK", "floating view on clicked....");
                        // A click opens the user center for the activity the icon was shown on.
                        showUserCenter(activity);
                    }

                });
            }
            return;
        }
        Log.d("XSDK", skipMsg);
    }

    public void showFloatingViewFor(Activity activity) {
        showFloatingView(activity);
    }

    /**
     * The checks run in order, and each rejection goes to SdkManager: not logged in gives 7, an
     * empty server URL gives 3, and a URL that UserCenterDrawer.isHttpUrl rejects gives 3.
     */
    public void showUserCenter(Activity activity) {
        // 校验1: 登录状态
        if (!isLoggedIn()) {
            Log.w("XSDK", "show user center ignored. sdk is not login.");
            SdkManager.getInstance().notifyUserCenterOpenFailed(Constants.UGErrorCode.NOT_LOGGED_IN,
                    "show user center failed. sdk is not login.");
            return;
        }
        // 校验2: 配置是否可用
        if (TextUtils.isEmpty(GlobalConfig.getInstance().getUserCenterUrl())) {
            Log.w("XSDK", "show user center ignored. user center url is not configured.");
            SdkManager.getInstance().notifyUserCenterOpenFailed(Constants.UGErrorCode.INVALID_PARAMS,
                    "show user center failed. user center url is not configured.");
            return;
        }

        String ucUrl = userCenterUrlProvider.getUserCenterUrl(activity);
        if (!UserCenterDrawer.isHttpUrl(ucUrl)) {
            Log.w("XSDK", "show user center ignored. user center url is malformed.");
            SdkManager.getInstance().notifyUserCenterOpenFailed(Constants.UGErrorCode.INVALID_PARAMS,
                    "show user center failed. user center url is malformed.");
            return;
        }

        // 校验3: 已存在已经显示的Dialog
        if (userCenterView != null) {
            // A view still showing on a live activity blocks a second one; otherwise the stale
            // reference is dropped and a new view is built.
            if (userCenterView.isShowing() && userCenterView.isActivityAlive()) {
                Log.d("XSDK", "user center view already exists....");
                return;
            }
            Log.d("XSDK", "user center view is stale. rebuild it.");
            userCenterView = null;
        }

        // 校验通过，显示用户中心
        final UserCenterDrawer view = userCenterViewFactory.createUserCenterView(activity);
        userCenterView = view;
        // onClosed computes the result code before unregistering. It clears userCenterView only if
        // it still points to this view, so an old drawer closing does not forget a newer one.
        view.setDismissListener(new UserCenterDrawer.DismissListener() {
            @Override
            public void onClosed() {
                Log.d("XSDK", "user center view closed....");
                int resultCode = userCenterResultCode(view);
                unregisterView(view);
                if (userCenterView == view) {
                    userCenterView = null;
                }
                SdkManager.getInstance().notifyUserCenterClosed(resultCode);
            }

        });
        view.show();
        // Registered after show, so dismissAllViews and logout reach it.
        registerView(view);
        SdkManager.getInstance().notifyUserCenterOpened();
    }

    private static int userCenterResultCode(UserCenterDrawer view) {
        // 3 when the failure panel is showing, otherwise 1.
        return view.isFailurePanelShown() ? Constants.UserCenterCloseReason.LOAD_FAILED
                : Constants.UserCenterCloseReason.USER;
    }

    /**
     * Order matters here. Advancing loginSequence first makes every pending callback and posted
     * page drop. Detaching the user-center dismiss listener before dismissAllViews keeps its
     * onClosed from firing, so the closure is reported once, below, with code 2.
     */
    public void logout(int code) {
        OnlineManager.getInstance().stopGame();
        loginSequence += 1;
        UserCenterDrawer departingUserCenter = userCenterView;
        if (departingUserCenter != null) {
            departingUserCenter.setDismissListener(null);
        }
        dismissAllViews();
        UserCenterWebManager.getInstance().release();
        NoticeManager.getInstance().clearAll();

        loggedIn = false;

        if (departingUserCenter != null) {
            unregisterView(departingUserCenter);
            userCenterView = null;
            SdkManager.getInstance().notifyUserCenterClosed(Constants.UserCenterCloseReason.LOGOUT);
        }

        // Login surfaces are closed only when a login was in flight.
        if (loggingIn) {
            closeLoginSurfaces();
        }
        pickerRef = null;
        AgeLimitManager.getInstance().reset();

        // The listener is captured before state is cleared. Code 3, or no login in flight, skips
        // the interrupted-login failure.
        ILoginListener pendingListener = (loggingIn && code != Constants.LogoutReason.AGE_LIMIT) ? loginListener : null;

        UUser departingUser = currentUser;
        if (departingUser != null) {
            AutoLoginPrefs.suppress(departingUser.getUid());
        }

        loginListener = null;
        currentUser = null;
        loggingIn = false;
        loginMode = LoginMode.INTERACTIVE;

        FloatIcon.getInstance().hide();

        // Called last, with loggingIn already false, so a listener that starts a new login from
        // this callback is not ignored as in flight.
        if (pendingListener != null) {
            pendingListener.onLoginFailed(Constants.UGErrorCode.CANCELLED, "sdk login interrupted by logout");
        }

    }

    public void retryLogin() {
        // Reopens the page in the current session without a new sequence; setting loggingIn keeps
        // enterGame and onLoginUiClosed treating the login as in flight.
        loggingIn = true;
        showLoginPage(false, false);
    }

    public boolean isSessionActive() {
        return isLoggedIn();
    }

    /**
     * Stops the online session, dismisses the user-center drawer, closes every registered view and
     * surface, then advances the session. currentUser and loggedIn are left unchanged.
     */
    public void resetAll() {
        OnlineManager.getInstance().stopGame();

        refreshUserCenter();
        userCenterView = null;

        dismissAllViews();
        closeLoginSurfaces();

        resetLoginState();
    }

    private void resetLoginState() {
        // The new session makes every in-flight callback drop; the listener is kept.
        loginSequence += 1;
        loggingIn = false;
        loginMode = LoginMode.INTERACTIVE;
        SdkManager.getInstance().restoreLoginState();
    }

    /**
     * Reports a player decline with code 6, only for the current session.
     */
    public void declineSilentLogin(long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "silent login decline dropped. the login it belongs to is already over.");
            return;
        }
        loggingIn = false;
        this.loginMode = LoginMode.INTERACTIVE;
        Log.w("XSDK", "silent login declined by player during account removal cooling-off.");
        if (loginListener != null) {
            loginListener.onLoginFailed(Constants.UGErrorCode.CANCELLED,
                    "sdk login declined by player during account removal cooling-off");
        }

    }

    /**
     * Same as declineSilentLogin for the saved-token path.
     */
    public void declineSavedToken(long sequence) {
        if (!isCurrentSession(sequence)) {
            Log.w("XSDK", "saved token login decline dropped. the login it belongs to is already over.");
            return;
        }
        loggingIn = false;
        this.loginMode = LoginMode.INTERACTIVE;
        Log.w("XSDK", "saved token login declined by player.");
        if (loginListener != null) {
            loginListener.onLoginFailed(Constants.UGErrorCode.CANCELLED, "sdk saved token login declined by player");
        }

    }

    public void refreshUserCenter() {
        UserCenterDrawer activeUserCenter = userCenterView;
        if (activeUserCenter == null) {
            return;
        }
        // Only dismisses the drawer; the reference is kept, and resetAll clears it afterwards.
        activeUserCenter.dismissDrawer();
    }

    public boolean setFloatingHidden(boolean hide) {
        if (currentUser != null) {
            currentUser.setHideFloatingView(hide);
        }
        // The argument is returned whether or not a user was present to update.
        return hide;
    }

    public void hideFloatingView() {
        FloatIcon.getInstance().hide();
    }

    public void hideFloatingViewFor(Activity activity) {
        FloatIcon.getInstance().hide();
    }

    /**
     * 持有活动开始生命周期回调。
     * 当前未使用。
     */
    public void onHostStart(Activity activity) {

    }

    /**
     * 持有活动停止生命周期回调。
     * 当前未使用。
     */
    public void onHostStop(Activity activity) {

    }

    /**
     * 持有活动恢复生命周期回调。
     */
    public void onHostResume(Activity activity) {
        // Restarts the online session only when the last pause stopped it and the user is still
        // logged in.
        if (pendingResume) {
            pendingResume = false;
            if (isLoggedIn()) {
                OnlineManager.getInstance().startGame(activity, currentUser);
            }
        }

        AutoLoginDialog picker = getPicker();
        if (picker != null) {
            picker.resume();
        }

        // Config is refreshed on every resume, whether or not anyone is logged in.
        ConfigRefresher.getInstance().refreshConfig();
    }

    /**
     * 持有活动暂停生命周期回调。
     */
    public void onHostPaused() {
        // Only a logged-in user's session is stopped, and only that case arms pendingResume.
        if (isLoggedIn()) {
            OnlineManager.getInstance().stopGame();
            pendingResume = true;
        }

        AutoLoginDialog picker = getPicker();
        if (picker != null) {
            picker.pause();
        }
    }

    /**
     * 持有活动销毁生命周期回调。
     *
     * @param activity        活动
     */
    public void onHostDestroyed(Activity activity) {
        // Forgets this activity's login surfaces without dismissing them, then resets the session
        // unconditionally, so pending callbacks tied to the destroyed host drop.
        removeSurfacesOf(activity);

        Log.w("XSDK", "sdk page host destroyed without result. reset login state.");
        resetLoginState();

    }

    private void removeSurfacesOf(Activity activity) {
        synchronized (loginSurfaceRegistry) {
            Iterator<WeakReference<Object>> it = loginSurfaceRegistry.iterator();
            while (it.hasNext()) {
                Object existing = it.next().get();
                if (existing == null || isViewOfActivity(existing, activity)) {
                    it.remove();
                }

            }
        }
    }

    /**
     * A BaseDialog is compared through getActivity, and a plain Dialog by resolving its context
     * through HostSystemBars.findActivity. Any other type never matches, so it stays registered.
     */
    private static boolean isViewOfActivity(Object view, Activity host) {
        if (view instanceof BaseDialog) {
            return ((BaseDialog) view).getActivity() == host;
        }
        if (view instanceof Dialog) {
            return HostSystemBars.findActivity(((Dialog) view).getContext()) == host;
        }
        return false;
    }

    /**
     * 登录界面关闭且没有返回结果时回调。
     * 若仍有其他登录界面在显示则保持登录中，否则重置登录状态；
     * 若没有进行中的登录则不执行任何操作。
     */
    public void onLoginUiClosed() {
        if (!loggingIn) {
            return;
        }
        if (hasLoginSurfaces()) {
            Log.d("XSDK", "login ui closed but another login surface is still showing. keep logining.");
            return;
        }
        Log.w("XSDK", "login ui closed without result. reset logining flag.");

        loggingIn = false;
        loginMode = LoginMode.INTERACTIVE;
        SdkManager.getInstance().restoreLoginState();

    }

    public void openRealNameFlow(final Activity activity) {
        // Opens the RealNameFlow page under the same session and host checks as showLoginPage.
        runWhenHostReady(activity, new Runnable() {
            @Override
            public void run() {
                loginPageLauncher.showRealNameFlow(activity);
            }

        });
    }

    public Activity getValidHost() {
        // Returns null instead of throwing; a finishing but not yet destroyed host is still
        // returned.
        if (hostActivity == null || hostActivity.isDestroyed()) {
            return null;
        }
        return hostActivity;
    }

    public Activity getHostActivity() {
        // Throws where getValidHost returns null, so callers must have a live host.
        if (hostActivity == null) {
            throw new RuntimeException("curr login context is null");
        }
        if (hostActivity.isDestroyed()) {
            throw new RuntimeException("curr login context is destroyed");
        }
        return hostActivity;
    }

}
