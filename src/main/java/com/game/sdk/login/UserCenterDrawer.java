/*
 * Shows the user center as a sliding dialog that hosts a shared WebView taken from
 * UserCenterWebManager, and handles the page's callbacks for payment, account binding, logout and
 * floating-view changes. setupContent picks a landscape (left) or portrait (bottom) layout and
 * registers the callback object. It then calls loadWebView, which either keeps the existing page
 * and posts a ShownCheck, or loads a freshly built URL. ShownCheck asks the page through
 * HostedSessionBridge whether it noticed being shown, and onNoticeAnswer reloads the page when the
 * answer is not true. On dismissal the WebView is parked off-screen while it holds a loaded page, or
 * released otherwise; any deferred floating-view request and the DismissListener run last.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.WebLoadFailurePanel;
import com.game.sdk.data.UUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户中心抽屉
 */
public class UserCenterDrawer extends SlideDialog {

    /**
     * The constructor's context cast to Activity; used to move callbacks onto the UI thread and as
     * the host for payment, login and toast calls.
     */
    private Activity activity;
    /**
     * Rebuilt on every loadWebView and registered as the manager's load listener; while it is
     * still null, showLoadFailure only logs.
     */
    private WebLoadFailurePanel failurePanel;
    private DismissListener dismissListener;
    /**
     * Set when the page asks to switch the floating view but setFloatingHidden returns false;
     * onDismissed then calls showFloatingView.
     */
    private boolean showFloatingViewOnDismiss;

    /**
     * The shared WebView currently placed in this drawer; ShownCheck and onNoticeAnswer compare
     * against it to ignore answers that belong to a page that has since been replaced.
     */
    WebView webView;

    /**
     * Shared by every route in startPay. Results may arrive off the UI thread, so toasts go
     * through runOnUiThread; on success the page's onPlatformPaySuccess script is also posted to
     * the WebView's own queue.
     */
    private PageCallback payCallback = new PageCallback() {
        @Override
        public void onSuccess() {
            Log.d("XSDK", "pay from user center success");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResourceUtils.showToast(activity, "支付成功");
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:onPlatformPaySuccess();");
                        }
                    });
                }
            });
        }

        @Override
        public void onFailure(String reason) {
            Log.d("XSDK", "pay from user center failed:" + reason);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResourceUtils.showToast(activity, "支付失败");
                }
            });
        }

        @Override
        public void onCancel() {
            Log.d("XSDK", "pay from user center cancel");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResourceUtils.showToast(activity, "支付取消");
                }
            });
        }
    };

    public UserCenterDrawer(Context context) {
        super(context);
        // Throws ClassCastException if the context is not an Activity, and the rest of the class
        // relies on activity being set.
        this.activity = (Activity) context;
    }

    /** Builds the query parameters of the user center page. */
    static Map<String, String> buildParams(String orientation, String appId, String channelId, boolean simulator) {
        // LinkedHashMap keeps insertion order, so buildUserCenterUrl appends the query parameters
        // exactly as listed here, enterType first and simulatorEnv last.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("enterType", "usercenter");
        map.put("platform", "android");
        map.put("orientation", orientation);
        map.put("appID", appId);
        map.put("channelID", channelId);
        map.put("simulatorEnv", simulator ? "true" : "false");
        return map;
    }

    /**
     * Routes a payment request from the page by its type code: 1 and 7 go to AliPayRouter, 3 and 6
     * to WeixinPayManager, and 8 to QrCodePayManager; any other type is dropped without a log. A
     * payProvider of mihua, in any case, overrides types 1, 3, 6 and 7, closing the drawer before
     * MihuaPayManager starts. Every route reports to payCallback.
     */
    private void startPay(int type, String orderId, String orderData, String payProvider) {
        // When isPayEnabled is false the request is only logged.
        if (!GlobalConfig.getInstance().isPayEnabled()) {
            Log.w("XSDK", "pay from user center is closed by g_pay_state. just ignore.");
            return;
        }
        switch (type) {
            case Constants.PayType.Alipay:
            case Constants.PayType.AlipayH5:
                // mihua 支付需要先关闭当前抽屉
                if (Constants.PayProvider.MIHUA.equalsIgnoreCase(payProvider)) {
                    dismissDrawer();
                    MihuaPayManager.getInstance().startH5Pay(activity, true, orderId, orderData, payCallback);
                } else {
                    AliPayRouter.getInstance().pay(activity, type, true, orderId, orderData, payCallback);
                }
                break;
            case Constants.PayType.Weixin:
            case Constants.PayType.WeixinH5:
                // mihua 支付需要先关闭当前抽屉
                if (Constants.PayProvider.MIHUA.equalsIgnoreCase(payProvider)) {
                    dismissDrawer();
                    MihuaPayManager.getInstance().startH5Pay(activity, true, orderId, orderData, payCallback);
                } else {
                    WeixinPayManager.getInstance().pay(activity, type, true, orderId, orderData, payCallback);
                }
                break;
            case Constants.PayType.QRCode:
                QrCodePayManager.getInstance().startPay(activity, true, orderId, orderData, payCallback);
                break;
        }

    }

    /** Asks the given page, once its queue runs, whether it noticed being shown. */
    private void scheduleShownCheck(WebView page) {
        // Posting runs the check on the UI thread after the current work, such as the addView in
        // loadWebView, has finished.
        page.post(new ShownCheck(this, page));
    }

    /**
     * Holds the drawer and the exact page being asked, so a later answer can be matched to the
     * page it was asked of; the references are explicit because the class is static.
     */
    static class ShownCheck implements Runnable {

        final UserCenterDrawer host;

        final WebView webView;

        ShownCheck(UserCenterDrawer host, WebView webView) {
            this.host = host;
            this.webView = webView;
        }

        @Override
        public void run() {
            // Only ask this specific page, and only if it is still the page on screen.
            if (host.isShowing() && host.webView == webView) {
                // The answer comes back later through ScriptResultCallback, possibly after the
                // drawer has closed or swapped pages, so onNoticeAnswer repeats this check.
                HostedSessionBridge.notifyShown(webView, new ScriptResultCallback(this));
            }
        }

        /** Passes the page's answer back to the drawer. */
        static class ScriptResultCallback implements ValueCallback<String> {

            final ShownCheck owner;

            ScriptResultCallback(ShownCheck owner) {
                this.owner = owner;
            }

            @Override
            public void onReceiveValue(String value) {
                // Passes on the page the question went to, not the drawer's current page, so
                // onNoticeAnswer can tell them apart.
                owner.host.onNoticeAnswer(owner.webView, value);
            }
        }
    }

    /**
     * Reloads the page whenever LoadStrategy.isTrueString rejects the result. For example, an
     * answer of true does nothing, while any other answer leads to reloadPage, as long as the same
     * page is still showing.
     */
    final void onNoticeAnswer(WebView askedPage, String result) {
        // If the drawer closed or moved to another page while the question was in transit, say nothing.
        if (!isShowing() || webView != askedPage) {
            return;
        }
        if (LoadStrategy.isTrueString(result)) {
            return; // heard and understood; stop here
        }
        Log.w("XSDK", "user center page did not answer the shown notice. reload it.");
        reloadPage();
    }

    /**
     * True when the software keyboard is shown.
     */
    private static boolean isKeyboardShown(View rootView) {
        // From API 30 the insets report IME visibility directly. Older versions compare the root
        // height with the visible display frame, which leaves out the area the keyboard covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = rootView.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // ViewHelper.isLargelyCovered decides from the two heights whether the missing part counts
        // as a keyboard.
        return ViewHelper.isLargelyCovered(rootView.getHeight(), visibleFrame.height());
    }

    /**
     * Whether {@code url} is an http(s) URL with a host.
     */
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean hasHttpScheme = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return hasHttpScheme && host != null && !host.isEmpty();
        } catch (URISyntaxException e) {
            // Not a URL at all.
            return false;
        }
    }

    /**
     * Pads the left edge of the drawer by the safe inset of the display cutout.
     */
    private static void applyCutoutPadding(View root, WindowInsets insets) {
        // Prefers the root's own insets and falls back to the listener's insets only when the root
        // has none. Below API 28 there is no DisplayCutout, so cutoutLeft stays 0 and hasCutout
        // stays false.
        int cutoutLeft = 0;
        boolean hasCutout = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets rootInsets = root.getRootWindowInsets();
            if (rootInsets == null) {
                rootInsets = insets;
            }
            DisplayCutout cutout = rootInsets.getDisplayCutout();
            if (cutout != null) {
                cutoutLeft = cutout.getSafeInsetLeft();
                hasCutout = true;
            }
        }
        // SdkVersionHelper.valueIfAtLeast28 picks the final left padding from the SDK level, the
        // cutout flag and the inset.
        int left = SdkVersionHelper.valueIfAtLeast28(Build.VERSION.SDK_INT, hasCutout, cutoutLeft);
        // Padding is only set when the left value changes, and top, right and bottom are kept, so
        // repeated inset dispatches cause no needless layout.
        if (left != root.getPaddingLeft()) {
            root.setPadding(left, root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());
        }
    }

    /** Puts the shared user center WebView into the drawer and reuses or loads its page. */
    private void loadWebView() {
        // Without a wrapper the method returns early, leaving webView and failurePanel as they
        // were.
        LinearLayout wrapper = findViewById(ResourceUtils.getResourceID(getContext(), "R.id.ug_webview_wrapper"));
        if (wrapper == null) return;
        // Clearing first means a second call, as reloadPage makes, never leaves two WebViews in
        // the wrapper.
        wrapper.removeAllViews();

        // The mode comes from three manager flags: render process gone, loaded page and same
        // origin.
        // REBUILD releases the shared WebView so that getWebView returns a new one, REUSE keeps
        // the current page and only checks it, and any other mode loads the URL again.
        LoadStrategy.LoadMode mode = LoadStrategy.chooseLoadMode(
                UserCenterWebManager.getInstance().isRenderProcessGone(),
                UserCenterWebManager.getInstance().hasLoadedPage(),
                UserCenterWebManager.getInstance().isSameOrigin());

        if (mode == LoadStrategy.LoadMode.REBUILD) {
            UserCenterWebManager.getInstance().release();
        }

        this.webView = UserCenterWebManager.getInstance().getWebView(getContext());
        // With no WebView the drawer stays empty and no failure panel is created.
        if (webView == null) {
            return;
        }
        // The shared WebView may still sit in another parent, and addView rejects a view that has
        // a parent, so it is detached first.
        ResourceUtils.removeSelfFromParent(webView);
        wrapper.addView(webView);

        // A new panel is built each time. Its retry goes through reloadPage, which may call back
        // into this method.
        failurePanel = new WebLoadFailurePanel(webView, new WebLoadFailurePanel.IRetryAction() {
            @Override
            public void onRetry() {
                reloadPage();
            }
        });
        // As the manager's load listener, the panel receives main-frame load failures; onDismissed
        // removes this registration.
        UserCenterWebManager.getInstance().setLoadListener(failurePanel);

        if (mode == LoadStrategy.LoadMode.REUSE) {
            // Reused page: check that it still answers.
            scheduleShownCheck(webView);
        } else {
            loadUserCenterPage();
        }
    }

    /** Applies the cutout padding to the drawer root. Only the left-side drawer uses it. */
    private void setupInsetListener() {
        // The listener runs on every insets dispatch, so the padding follows rotation and cutout
        // changes. The insets are returned unconsumed so child views still receive them.
        View root = findViewById(ResourceUtils.getResourceID(getContext(), "R.id.ug_drawer_root"));
        if (root == null) return;
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                applyCutoutPadding(v, insets);
                return insets;
            }
        });
    }


    /** Builds the user center URL, or null when it cannot be built — a missing user or server URL. */
    public static String buildUserCenterUrl() {
        UUser user = LoginManager.getInstance().getCurrentUser();
        String serverUrl = GlobalConfig.getInstance().getUserCenterUrl();
        if (user == null || TextUtils.isEmpty(serverUrl)) {
            Log.w("XSDK", "can not build user center url. user or url is empty.");
            return null;
        }
        try {
            String orientation = GlobalConfig.getInstance().isOrientationLandscape() ? "landscape" : "portrait";
            Map<String, String> params = buildParams(orientation,
                    GlobalConfig.getInstance().getAppId(),
                    String.valueOf(GlobalConfig.getInstance().getSubChannel()),
                    DeviceIdUtils.isSimulator(UGApplicationWrapper.getCurrApplication()));
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            return builder.build().toString();
        } catch (Exception e) {
            Log.w("XSDK", "build user center url failed. " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** Loads the user center page, or shows the failure panel when the URL is not usable. */
    private void loadUserCenterPage() {
        String url = buildUserCenterUrl();
        // This also covers a null from buildUserCenterUrl, since isHttpUrl(null) is false.
        if (!isHttpUrl(url)) {
            Log.w("XSDK", "can not load user center. url is not usable.");
            showLoadFailure();
            return;
        }
        Log.d("XSDK", "begin to load user center page.");
        // The outcome of the load arrives through the manager's load listener, which is the
        // failure panel registered in loadWebView.
        UserCenterWebManager.getInstance().loadUrl(url);
    }

    /** Reloads the page, rebuilding the WebView when its render process is gone. */
    private void reloadPage() {
        // When the render process is gone, the WebView is released and loadWebView attaches a fresh one
        // and picks a load mode again; otherwise the URL is loaded into the current WebView.
        if (UserCenterWebManager.getInstance().isRenderProcessGone()) {
            UserCenterWebManager.getInstance().release();
            loadWebView();
            return;
        }
        loadUserCenterPage();
    }

    private void showLoadFailure() {
        if (failurePanel != null) {
            failurePanel.onMainFrameLoadFailed();
        } else {
            Log.w("XSDK", "load failure panel is not ready.");
        }
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected void setupContent() {
        // Outside taps are handled in onTouchEvent instead, which can hide the keyboard rather
        // than close the drawer.
        setCanceledOnTouchOutside(false);

        // 根据屏幕方向选择布局
        String contentId;
        // slideDirection, inherited from SlideDialog, is left for landscape and bottom for
        // portrait, and the rest of this method branches on it.
        boolean landscape = GlobalConfig.getInstance().isOrientationLandscape();
        if (landscape) {
            slideDirection = "left";
            contentId = "R.layout.ug_drawer_landscape_view";
        } else {
            slideDirection = "bottom";
            contentId = "R.layout.ug_drawer_portrait_view";
        }

        setContentView(ResourceUtils.getResourceID(getContext(), contentId));

        // left 模式下避开屏幕刘海
        if ("left".equals(slideDirection)) {
            setupInsetListener();
        }

        // 初始化标题栏 按钮
        LinearLayout closeButton = findViewById(ResourceUtils.getResourceID(getContext(), "R.id.ug_close_drawer"));

        // 动态调整 WebView 高度
        if ("bottom".equals(slideDirection) && closeButton != null) {
            View webViewWrapper = findViewById(ResourceUtils.getResourceID(getContext(), "R.id.ug_webview_wrapper"));

            // 标题栏高度
            closeButton.measure(0, 0);

            // 弹窗高度
            ViewGroup.LayoutParams params = webViewWrapper.getLayoutParams();
            // measure(0, 0) above measures the title bar with unspecified size so its height is
            // known before layout. WindowUtils.clampValue derives the wrapper height from the
            // visible window height, that title height, the layout's height and 240dp.
            params.height = WindowUtils.clampValue(WindowUtils.getVisibleHeight(getContext()), closeButton.getMeasuredHeight(),
                    params.height, DisplayUtils.dpToPx(getContext(), 240.0F));

            // 设置弹窗高度
            webViewWrapper.setLayoutParams(params);
        }
        // 点击关闭按钮时关闭抽屉
        if (closeButton != null) {
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDrawer();
                }
            });
        }

        // 设置 UserCenterCallback 回调协议
        UserCenterWebManager.getInstance().setCallback(new UserCenterWebManager.UserCenterCallback() {
            @Override
            public void onSocialAccountBound(String socialType, String nativeUid) {
                Log.d("XSDK", "bindSocialAccount called.");
                // Binding goes ahead only when both values are present and the uid equals the
                // logged-in user's uid; otherwise the request is logged and dropped.
                if (TextUtils.isEmpty(socialType) || TextUtils.isEmpty(nativeUid)) {
                    Log.w("XSDK", "bindSocialAccount failed. socialType or uid is empty.");
                    return;
                }
                UUser user = LoginManager.getInstance().getCurrentUser();
                if (user == null || !nativeUid.equals(user.getUid())) {
                    Log.e("XSDK", "bindSocialAccount failed. uid from user center is not matched with native");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The drawer closes before any login flow starts. For apple only a tip is
                        // shown, and other types only close the drawer.
                        dismissDrawer();
                        if ("wx".equalsIgnoreCase(socialType)) {
                            WxBindPlugin.getInstance().bind(activity, nativeUid, new SessionListener() {
                                @Override
                                public void onCancel() {
                                    Log.d("XSDK", "wx bind canceled.");
                                    ResourceUtils.showToast(activity, "绑定取消");
                                }

                                @Override
                                public void onSuccess(UUser user) {
                                    Log.d("XSDK", "wx bind success.");
                                    ResourceUtils.showToast(activity, "绑定成功");
                                }

                                @Override
                                public void onFailed(String error) {
                                    Log.d("XSDK", "wx bind failed." + error);
                                    ResourceUtils.showToast(activity, error);
                                }
                            });
                        } else if ("qq".equalsIgnoreCase(socialType)) {
                            QQBindPlugin.getInstance().bind(activity, nativeUid, new QQLoginCallback() {
                                @Override
                                public void onCancel() {
                                    Log.d("XSDK", "qq bind canceled.");
                                    ResourceUtils.showToast(activity, "绑定取消");
                                }

                                @Override
                                public void onUserLoaded(UUser user) {
                                    Log.d("XSDK", "qq bind success.");
                                    ResourceUtils.showToast(activity, "绑定成功");
                                }

                                @Override
                                public void onError(String error) {
                                    Log.d("XSDK", "qq bind failed." + error);
                                    ResourceUtils.showToast(activity, error);
                                }
                            });
                        } else if ("tap".equalsIgnoreCase(socialType)) {
                            TapTapBindPlugin.getInstance().bind(activity, nativeUid, new AccountListener() {
                                @Override
                                public void onCancel() {
                                    Log.d("XSDK", "wx bind canceled.");
                                    ResourceUtils.showToast(activity, "绑定取消");
                                }

                                @Override
                                public void onLoginSuccess(UUser user) {
                                    Log.d("XSDK", "wx bind success.");
                                    ResourceUtils.showToast(activity, "绑定成功");
                                }

                                @Override
                                public void onLoginFailed(String error) {
                                    Log.d("XSDK", "wx bind failed." + error);
                                    ResourceUtils.showToast(activity, error);
                                }
                            });
                        } else if ("apple".equalsIgnoreCase(socialType)) {
                            ResourceUtils.showTip(activity, "当前设备不支持，请在iOS设备中操作");
                        }
                    }
                });
            }

            @Override
            public void onIdCardVerified(String idCard) {
                // Clears the real-name flag and derives the age from the ID number; with no
                // current user nothing is stored.
                UUser currentUser = LoginManager.getInstance().getCurrentUser();
                if (currentUser != null) {
                    currentUser.setNeedRealName(0);
                    currentUser.setAge(IdCardUtils.getAgeFromIdCard(idCard));
                }
            }

            @Override
            public void onSwitchAccount() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SdkManager.getInstance().logoutOnError();
                    }
                });
            }

            @Override
            public void onAutoLoginSwitched(boolean on) {
                SdkManager.getInstance().setAutoLogin(on);
            }

            @Override
            public void onShowWebView(String title, String url) {
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    Log.w("XSDK", "showWebView failed. title or url is empty.");
                    return;
                }
                UserCenterDrawer.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDrawer();
                        ProtocolDialog.showWithRegisterFlag(activity, title, url, true);
                    }
                });
            }

            @Override
            public void onFloatViewSwitched(boolean hidden) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A true result closes the drawer and hides the floating view now; on
                        // false, showFloatingViewOnDismiss makes onDismissed call showFloatingView
                        // later.
                        if (LoginManager.getInstance().setFloatingHidden(hidden)) {
                            dismissDrawer();
                            LoginManager.getInstance().hideFloatingView();
                        } else {
                            // 否则保留，退出抽屉时将通过 showFloatingView 接口处理
                            showFloatingViewOnDismiss = true;
                        }
                    }
                });
            }

            @Override
            public void onPay(int type, String orderId, String orderData, String payProvider) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because some routes dismiss the drawer.
                        startPay(type, orderId, orderData, payProvider);
                    }
                });
            }

            @Override
            public void onPasswordChanged() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only logs out while a session is active, so a notice that arrives after
                        // logout is ignored.
                        if (LoginManager.getInstance().isSessionActive()) {
                            SdkManager.getInstance().logoutOnError();
                        } else {
                            Log.d("XSDK", "password changed from user center but already logged out. ignore it.");
                        }
                    }
                });
            }

            @Override
            public void onPhoneUnbound(String phone) {
                // An empty phone is ignored. Otherwise the stored phone account is removed, and
                // auto login is turned off only when that phone is the current user's login name.
                if (TextUtils.isEmpty(phone)) return;
                AccountStore.getInstance().removeByLoginName(phone);
                UUser currentUser = LoginManager.getInstance().getCurrentUser();
                if (currentUser != null && phone.equals(currentUser.getLoginName())) {
                    AutoLoginPrefs.setAutoLoginEnabled(currentUser.getUid(), false);
                }
            }

            @Override
            public void onSocialAccountUnbound(String socialType, String uid, String loginName) {
                Log.d("XSDK", "social account unbind from user center.");
                // Auto login is turned off only when both the login name and the uid match the
                // current user.
                AccountStore.getInstance().removeByNameAndUid(loginName, uid);
                UUser currentUser = LoginManager.getInstance().getCurrentUser();
                if (currentUser != null && loginName.equals(currentUser.getLoginName())
                        && currentUser.getUid().equals(uid)) {
                    AutoLoginPrefs.setAutoLoginEnabled(currentUser.getUid(), false);
                }
            }

        });

        // 加载 WebView
        loadWebView();
    }

    /**
     * Runs after the dialog closes, in a fixed order: detach the panel, then park or release the
     * WebView, then show the floating view if it was deferred, then notify the listener.
     */
    @Override
    protected void onDismissed() {
        if (failurePanel != null) {
            // Detach the panel from this drawer's views.
            failurePanel.onHostClosed();
        }
        // Hand the WebView back if this drawer still holds it.
        if (webView != null && webView.getParent() == findViewById(ResourceUtils.getResourceID(getContext(), "R.id.ug_webview_wrapper"))) {
            // The panel is unregistered first so load events stop reaching views that are closing.
            UserCenterWebManager.getInstance().clearLoadListener(failurePanel);
            if (UserCenterWebManager.getInstance().hasLoadedPage()) {
                // A page is loaded: keep the WebView alive off-screen.
                HostedSessionBridge.notifyHidden(webView);
                // Taking it out of the wrapper and detaching the context keeps the WebView and its
                // page alive in the manager, so the next drawer's loadWebView can pick a mode from
                // hasLoadedPage.
                ResourceUtils.removeSelfFromParent(webView);
                UserCenterWebManager.getInstance().detachHostContext();
            } else {
                // With no loaded page the WebView is torn down, and the next drawer gets a fresh
                // one.
                UserCenterWebManager.getInstance().release();
            }
        }
        if (showFloatingViewOnDismiss) {
            LoginManager.getInstance().showFloatingView(activity);
        }
        if (dismissListener != null) {
            dismissListener.onClosed();
        }
    }

    public void dismissDrawer() {
        // Exceptions from dismiss are logged, not thrown, so callbacks and click handlers can call
        // this without guarding it.
        try {
            dismiss();
        } catch (Exception e) {
            Log.e("XSDK", "user center drawer dismiss failed.", e);
        }
    }

    public boolean isActivityAlive() {
        return activity != null && !activity.isDestroyed();
    }

    public boolean isFailurePanelShown() {
        // True only while a panel exists and reports isRetrying.
        return failurePanel != null && failurePanel.isRetrying();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_UP that ViewHelper.isOutside places outside the decor view, allowing for the
        // window touch slop, is consumed. It either hides the keyboard, when chooseAction says so,
        // or closes the drawer. All other events get the dialog's default handling.
        Window window = getWindow();
        // peekDecorView does not create the decor view, so until one exists events fall through to
        // the default handling.
        View rootView = window != null ? window.peekDecorView() : null;
        if (rootView != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(getContext()).getScaledWindowTouchSlop();
                if (ViewHelper.isOutside(event.getX(), event.getY(), rootView.getWidth(), rootView.getHeight(), slop)) {
                    // Detect whether the software keyboard is currently shown
                    if (ViewHelper.chooseAction(isKeyboardShown(rootView))
                            == ViewHelper.Action.HIDE_KEYBOARD) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }
                    } else {
                        dismissDrawer();
                    }
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called once at the end of onDismissed, after the WebView has been parked or released.
     */
    public interface DismissListener {
        void onClosed();
    }

}
