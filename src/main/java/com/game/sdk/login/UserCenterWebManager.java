/*
 * Owns one long-lived WebView that hosts the user center page and exposes a JavaScript bridge
 * named "platform" to it. getWebView creates the view on first use and points its
 * MutableContextWrapper at the caller's context; detachHostContext points it back at the
 * application context, and release destroys it. The inner client records each page's origin when
 * navigation starts. When the page finishes, the client hands login-state parameters to it through
 * HostedSessionBridge and sets pageLoaded if that succeeds. Bridge calls run only when the
 * recorded origin matches the configured user center URL, and they forward parsed values to the
 * UserCenterCallback.
 */
package com.game.sdk.login;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.IMainFrameLoadListener;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.data.UUser;
import com.game.sdk.ui.widgets.CircleWebView;

import org.json.JSONObject;

/**
 * 用户中心 WebView 生命周期管理类。
 * 负责 WebView 的创建、复用、加载与销毁。
 */
public class UserCenterWebManager {

    /**
     * Lazily created without locking; the view, client and listeners below are all shared through
     * this one instance.
     */
    private static UserCenterWebManager instance;
    private CircleWebView webView;
    private UserCenterClient client;
    private UserCenterCallback callback;
    private IMainFrameLoadListener loadListener;
    /**
     * Set by the client once the session has been delivered to a finished page, and cleared on
     * every new load, page start and release.
     */
    private boolean pageLoaded;
    /**
     * Origin of the page whose navigation last started; volatile because bridge methods read it
     * from the thread the WebView uses for JavaScript calls, not the UI thread.
     */
    private volatile String currentOrigin = "";

    public static UserCenterWebManager getInstance() {
        if (instance == null) {
            instance = new UserCenterWebManager();
        }
        return instance;
    }

    /**
     * 构建注入给用户中心的登录态参数，未登录时返回 null。
     */
    private static String buildUserParams(Context context) {
        // Without a logged-in user nothing is built, and null is passed on to the session
        // delivery.
        UUser user = LoginManager.getInstance().getCurrentUser();
        if (user == null) return null;
        return HostedSessionBridge.buildHostedSession(
            user.getUid(),
            user.getToken(),
            DeviceIdUtils.getDeviceId(context),
            AutoLoginPrefs.isAutoLoginOn(user.getUid()),
            user.isHideFloatingView()
        );
    }

    private void setupWebView(Context context) {
        // createWebView assigns webView and then calls back into this method, so this branch runs
        // once and the nested call finds the view already set.
        if (webView == null) {
            createWebView(context);
            // The view could not be built, for example while the system WebView is updated.
            if (webView == null) {
                return;
            }
        }
        // This is the MutableContextWrapper, so the toast and the download handler follow whatever
        // base context it is pointed at later.
        Context c = webView.getContext();
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Mixed content and file or content URL access are turned off, which limits what the page
        // behind the bridge can load.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.addJavascriptInterface(new UserCenterBridge(), "platform");

        // Status callbacks are ignored; loading state is tracked through the main-frame listener
        // and pageLoaded instead.
        client = new UserCenterClient(new PageLoadCallback() {
                @Override public void onSuccess() {}
                @Override public void onFailure() {}
            });
        // Passes along a listener that was set before the client existed, since setLoadListener
        // only forwards to a client that is present.
        client.setMainFrameListener(loadListener);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
                // The dialog message becomes a toast and is confirmed at once, so the page never
                // waits on a native dialog.
                @Override public void onJsDialog(String message, JsResult result) {
                    ResourceUtils.showToast(c, message);
                    result.confirm();
                }
            }));
        webView.setDownloadListener(new DownloadHandler(c));
    }

    public void release() {
        // Runs while client is still set, so the listener is also removed from the client before
        // the client is dropped.
        setLoadListener(null);
        WebView toDestroy = webView;
        // Fields are cleared before destroying, so calls made during or after teardown see no view
        // and return early.
        webView = null;
        client = null;
        pageLoaded = false;
        if (toDestroy == null) {
            return;
        }
        // The view is detached from its parent before destroy; a failing destroy is only logged,
        // so release never throws.
        ResourceUtils.removeSelfFromParent(toDestroy);
        try {
            toDestroy.destroy();
        } catch (Exception err) {
            Log.w("XSDK", "destroy dead user center webview failed. " + err.getClass().getSimpleName());
        }
    }

    public void clearLoadListener(IMainFrameLoadListener listener) {
        // Compares by identity, so an owner whose listener has since been replaced cannot clear
        // the newer one.
        if (loadListener != listener) {
            return;
        }
        setLoadListener(null);
    }

    public void setCallback(UserCenterCallback callback) {
        this.callback = callback;
    }

    public void loadUrl(String url) {
        // Cleared even when the load is ignored, so hasLoadedPage reports false until the client
        // marks a page again.
        pageLoaded = false;
        if (webView == null) {
            Log.w("XSDK", "request load ignored. user center webview is not ready.");
            return;
        }
        if (client == null) {
            webView.loadUrl(url);
            return;
        }
        client.loadPage(webView, url);
    }

    public void setLoadListener(IMainFrameLoadListener listener) {
        loadListener = listener;
        if (client != null) {
            client.setMainFrameListener(listener);
        }
    }

    public WebView getWebView(Context context) {
        if (webView == null) {
            setupWebView(context);
            if (webView == null) {
                return null;
            }
        }
        Context ctx = webView.getContext();
        // Points the shared view at the caller's context, so one WebView can move between hosts
        // without being recreated.
        if (ctx instanceof MutableContextWrapper) {
            ((MutableContextWrapper) ctx).setBaseContext(context);
        }
        webView.setVisibility(View.VISIBLE);
        return webView;
    }

    public boolean isSameOrigin() {
        String userCenterUrl = GlobalConfig.getInstance().getUserCenterUrl();
        // Both origins must match exactly; an empty configured origin, or no page started yet
        // (currentOrigin is still ""), gives false.
        String userCenterOrigin = SimpleWVClient.originOf(userCenterUrl);
        return !TextUtils.isEmpty(userCenterOrigin) && userCenterOrigin.equals(currentOrigin);
    }

    public boolean hasLoadedPage() {
        // True only when a delivered page is marked loaded, a client exists, and its isLoadFailed
        // returns false.
        return pageLoaded && client != null && !client.isLoadFailed();
    }

    public void createWebView(Context context) {
        try {
            // The wrapper lets getWebView and detachHostContext swap the base context later;
            // webView is assigned before setupWebView so that call configures the view instead of
            // creating another.
            webView = new CircleWebView(new MutableContextWrapper(context));
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            setupWebView(context);
        } catch (Exception e) {
            Log.e("XSDK", "instanceWebView failed with exception:" + e.getMessage(), e);
        }
    }

    public boolean isRenderProcessGone() {
        return client != null && client.isRenderProcessGone();
    }

    /** 把 WebView 的上下文切回 Application，不再持有宿主的上下文。 */
    public void detachHostContext() {
        if (webView == null) {
            return;
        }
        Context context = webView.getContext();
        if (context instanceof MutableContextWrapper) {
            MutableContextWrapper wrapper = (MutableContextWrapper) context;
            // The application context outlives any host, so the retained view no longer keeps a
            // host activity reachable.
            wrapper.setBaseContext(wrapper.getApplicationContext());
        }
    }

    /**
     * Receives values the user center page sends through the bridge; each method is called only
     * after the origin check passes and only when a callback is set.
     */
    public interface UserCenterCallback {
        void onSocialAccountBound(String socialType, String socialUid);
        void onIdCardVerified(String idCard);
        void onPasswordChanged();
        void onPhoneUnbound(String phone);
        void onSocialAccountUnbound(String socialType, String socialUid, String loginName);
        void onSwitchAccount();
        void onAutoLoginSwitched(boolean on);
        void onFloatViewSwitched(boolean hidden);
        void onPay(int payType, String orderId, String orderData, String payProvider);
        void onShowWebView(String title, String url);
    }

    public class UserCenterBridge {

        /** 校验当前页面来源是否为用户中心域名，非法来源的调用被拒绝。 */
        private boolean rejectForeignCall(String method) {
            // Every bridge method starts with this check, so a page from another origin loaded
            // into the same view cannot reach the callback or SdkManager.
            if (isSameOrigin()) {
                return false;
            }
            Log.w("XSDK", "user center bridge call rejected. method:" + method);
            return true;
        }

        @JavascriptInterface
        public void bindSocialAccount(String jsonString) {
            if (rejectForeignCall("bindSocialAccount")) return;
            Log.d("XSDK", "bindSocialAccount from user center called.");
            try {
                // Missing keys become empty strings; malformed JSON is logged by exception class
                // only, and the callback is skipped.
                JSONObject jsonObject = new JSONObject(jsonString);
                String type = jsonObject.optString("socialType", "");
                String uid = jsonObject.optString("uid", "");
                if (callback != null) callback.onSocialAccountBound(type, uid);
            } catch (Exception err) {
                Log.e("XSDK", "bindSocialAccount from user center failed. " + err.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void onIDCardVerifySuccess(String idCard) {
            if (rejectForeignCall("onIDCardVerifySuccess")) return;
            Log.d("XSDK", "onIDCardVerifySuccess from user center .");
            if (callback != null) callback.onIdCardVerified(idCard);
        }

        @JavascriptInterface
        public void onPasswordChanged() {
            if (rejectForeignCall("onPasswordChanged")) return;
            Log.d("XSDK", "onPasswordChanged from user center .");
            if (callback != null) callback.onPasswordChanged();
        }

        @JavascriptInterface
        public void onPhoneUnBind(String phone) {
            if (rejectForeignCall("onPhoneUnBind")) return;
            Log.d("XSDK", "onPhoneUnBind from user center called.");
            if (callback != null) callback.onPhoneUnbound(phone);
        }

        @JavascriptInterface
        public void onSocialAccountUnBind(String jsonString) {
            if (rejectForeignCall("onSocialAccountUnBind")) return;
            Log.d("XSDK", "onSocialAccountUnBind from user center called.");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String type = jsonObject.optString("socialType", "");
                String uid = jsonObject.optString("uid", "");
                String accountName = jsonObject.optString("accountName", "");
                if (callback != null) callback.onSocialAccountUnbound(type, uid, accountName);
            } catch (Exception err) {
                Log.e("XSDK", "onSocialAccountUnBind from user center failed. " + err.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void onTokenInvalid() {
            if (rejectForeignCall("onTokenInvalid")) return;
            Log.d("XSDK", "onTokenInvalid from user center .");
            // Goes to SdkManager directly, so it takes effect even when no callback is set.
            SdkManager.getInstance().onTokenInvalid();
        }

        @JavascriptInterface
        public void pay(String jsonString) {
            if (rejectForeignCall("pay")) return;
            Log.d("XSDK", "pay from user center called.");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Absent fields fall back to payType 3 and provider "direct"; the page's payData
                // value is passed on as orderData.
                int payType = jsonObject.optInt("payType", 3);
                String orderID = jsonObject.optString("orderID", "");
                String orderData = jsonObject.optString("payData", "");
                String payProvider = jsonObject.optString("payProvider", "direct");
                if (callback != null) callback.onPay(payType, orderID, orderData, payProvider);
            } catch (Exception err) {
                Log.e("XSDK", "pay from user center failed. " + err.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void showWebView(String jsonString) {
            if (rejectForeignCall("showWebView")) return;
            Log.d("XSDK", "showWebView from user center called.");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String title = jsonObject.optString("title", "");
                String url = jsonObject.optString("url", "");
                if (callback != null) callback.onShowWebView(title, url);
            } catch (Exception err) {
                Log.e("XSDK", "showWebView from user center failed. " + err.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            if (rejectForeignCall("switchAccount")) return;
            Log.d("XSDK", "switchAccount from user center .");
            if (callback != null) callback.onSwitchAccount();
        }

        @JavascriptInterface
        public void switchAutoLogin(String flag) {
            if (rejectForeignCall("switchAutoLogin")) return;
            Log.d("XSDK", "switchAutoLogin from user center .");
            try {
                // Only the number 1 turns the switch on, e.g. "1" gives true while "0" or "2"
                // gives false; non-numeric or null input throws NumberFormatException, which is
                // logged and skips the callback.
                int autoLogin = Integer.valueOf(flag);
                if (callback != null) callback.onAutoLoginSwitched(autoLogin == 1);
            } catch (Exception err) {
                Log.e("XSDK", "switchAutoLogin from user center failed. " + err.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void switchFloatView(String flag) {
            if (rejectForeignCall("switchFloatView")) return;
            Log.d("XSDK", "switchFloatView from user center .");
            try {
                int floatView = Integer.valueOf(flag);
                if (callback != null) callback.onFloatViewSwitched(floatView == 1);
            } catch (Exception err) {
                Log.e("XSDK", "switchFloatView from user center failed. " + err.getClass().getSimpleName());
            }
        }
    }

    private class UserCenterClient extends SimpleWVClient {

        public UserCenterClient(PageLoadCallback listener) {
            super(listener);
        }

        /**
         * Tracks whether the session was delivered for the current page; it is reset whenever a
         * new page starts.
         */
        private final HostedSessionBridge pageTracker = new HostedSessionBridge();

        boolean isLoadFailed() {
            return isMainFrameFailed();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Passes the page origin, the configured user center origin, the failure flag and the
            // login parameters; pageLoaded is set only when delivery is reported.
            if (pageTracker.deliverSession(
                    view,
                    SimpleWVClient.originOf(url),
                    SimpleWVClient.originOf(GlobalConfig.getInstance().getUserCenterUrl()),
                    isMainFrameFailed(),
                    buildUserParams(view.getContext()))) {
                pageLoaded = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The origin is recorded as soon as navigation starts, before the base class runs, so
            // bridge calls are checked against the page now loading rather than the previous one.
            currentOrigin = SimpleWVClient.originOf(url);
            pageLoaded = false;
            pageTracker.resetSession();
            super.onPageStarted(view, url, favicon);
        }
    }
}
