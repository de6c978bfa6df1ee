/*
 * Shows a full-screen, non-cancelable dialog with a title, a close button and a WebView that loads
 * a given URL; the static show methods are the entry points. showDialog shows the dialog, then
 * sets its layout and wires up the WebView. A failed main-frame load or an empty URL goes to a
 * WebLoadFailurePanel. Its retry either reloads the page or, if the renderer process died,
 * rebuilds the WebView in place. Depending on the show method used, the dialog registers with
 * LoginManager as a view or as a surface, and unregisters on dismiss.
 */
package com.game.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.common.web.WebLoadFailurePanel;
import com.game.sdk.ui.utils.HostSystemBars;

public class ProtocolDialog {

    private Context context;
    private final Dialog dialog;
    private WebView webView;
    private String url;
    private String title;
    private boolean registerAsView;
    private boolean registerAsSurface;
    private WebLoadFailurePanel loadFailurePanel;
    private SimpleWVClient webClient;

    /**
     * Back presses and outside taps cannot close the dialog, so only dismiss closes it.
     */
    public ProtocolDialog(Context context, int themeResId) {
        this.context = context;
        dialog = new Dialog(context, themeResId);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Wide viewport plus overview mode fits the page width to the screen. Each call builds a new
     * client and failure panel, so a rebuilt WebView gets fresh ones. The PageLoadCallback
     * callbacks are empty, and failures reach the panel only through the main-frame listener.
     */
    private void initWebSettings(Context context) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        this.webClient = new SimpleWVClient(new PageLoadCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure() {
            }
        });
        WebLoadFailurePanel.IRetryAction retryAction = new WebLoadFailurePanel.IRetryAction() {
            @Override
            public void onRetry() {
                retryLoad();
            }
        };
        this.loadFailurePanel = new WebLoadFailurePanel(webView, retryAction);
        this.webClient.setMainFrameListener(this.loadFailurePanel);
        webView.setWebViewClient(this.webClient);
    }

    /**
     * Fields are set before showDialog because it reads them. This method turns on
     * registerAsSurface. showWithRegisterFlag turns on registerAsView only when asked.
     */
    public static void show(final Context activity, final String title, final String url) {

        ProtocolDialog dialog = new ProtocolDialog(activity,
                ResourceUtils.getResourceID(activity, "R.style.ug_dialog_with_mask"));

        dialog.context = activity;
        dialog.url = url;
        dialog.title = title;
        dialog.registerAsSurface = true;

        dialog.showDialog();
    }

    public static void showWithRegisterFlag(final Context activity, final String title, final String url,
                                            boolean registerAsView) {

        ProtocolDialog dialog = new ProtocolDialog(activity,
                ResourceUtils.getResourceID(activity, "R.style.ug_dialog_with_mask"));

        dialog.context = activity;
        dialog.url = url;
        dialog.title = title;
        dialog.registerAsView = registerAsView;
        dialog.showDialog();
    }

    /**
     * If no WebView is found, nothing loads and no failure panel exists.
     */
    private void initWebView(Window window) {
        webView = obtainWebView(window);
        if (webView == null) {
            return;
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        initWebSettings(context);

        loadUrl();
    }

    private WebView obtainWebView(Window window) {
        // Rebuild the webview instance when encountered a crashed renderer process.
        if(webView != null && webClient != null && webClient.isRenderProcessGone()) {

            WebView deadWebView = webView;
            ViewGroup container = (deadWebView.getParent() instanceof ViewGroup)
                    ? (ViewGroup) deadWebView.getParent() : null;
            if(container == null) {
                return deadWebView;
            }
            int index = container.indexOfChild(deadWebView);
            ViewGroup.LayoutParams layoutParams = deadWebView.getLayoutParams();

            container.removeViews(index, container.getChildCount() - index);
            try {
                deadWebView.destroy();
            } catch (Exception e) {
                Log.w("XSDK", "destroy dead protocol webview failed. " + e.getClass().getSimpleName());
            }

            // These are cleared so initWebSettings can attach a new client and panel to the new
            // view.
            webView = null;
            webClient = null;
            loadFailurePanel = null;

            WebView newWebView = new WebView(context);
            if(layoutParams == null) {
                container.addView(newWebView, index);
            } else {
                container.addView(newWebView, index, layoutParams);
            }
            return newWebView;

        }
        // Otherwise use the webview from the dialog layout.
        return ResourceUtils.getViewByWindow(window, "R.id.ug_webview");
    }

    private void showDialog() {

        dialog.show();
        // Registration uses the same flags as the dismiss listener below, so each registration is
        // matched by an unregistration.
        if (registerAsView) {
            LoginManager.getInstance().registerView(dialog);
        }
        if (registerAsSurface) {
            LoginManager.getInstance().registerSurface(dialog);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The panel is null when no WebView was set up.
                if (loadFailurePanel != null) {
                    loadFailurePanel.onHostClosed();
                }

                if (registerAsView) {
                    LoginManager.getInstance().unregisterView(dialog);
                }
                if (registerAsSurface) {
                    LoginManager.getInstance().unregisterLoginSurface(dialog);
                }
            }
        });

        Window window = dialog.getWindow();
        if (window == null) return;

        HostSystemBars.applyToWindow(window, context);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout must contain ug_btn_close, ug_protocol_title and ug_webview, because the
        // casts below assume those IDs and types.
        window.setContentView(ResourceUtils.getResourceID(context, "R.layout.ug_protocol_dialog_view"));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        LinearLayout back = ResourceUtils.getViewByWindow(window, "R.id.ug_btn_close");
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProtocolDialog.this.dismiss();
            }
        });

        TextView titleText = ResourceUtils.getViewByWindow(window, "R.id.ug_protocol_title");

        titleText.setText(title);
        this.initWebView(window);
    }

    /**
     * An empty or null URL shows the failure panel instead of loading anything.
     */
    private void loadUrl() {
        if(TextUtils.isEmpty(url)) {
            Log.w("XSDK", "protocol url is empty. show the load failure panel.");
            if(this.loadFailurePanel != null) {
                this.loadFailurePanel.onMainFrameLoadFailed();
            }
            return;
        }
        this.webClient.loadPage(webView, url);
    }

    /**
     * After a renderer crash, initWebView takes the rebuild branch of obtainWebView and then loads
     * again. Otherwise the same URL is reloaded.
     */
    private void retryLoad() {
        if(this.webClient != null && this.webClient.isRenderProcessGone()) {
            // Rebuild view
            initWebView(dialog.getWindow());
        } else {
            loadUrl();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            // Exceptions from dismiss are logged and not rethrown.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e("XSDK", "protocol dialog dismiss failed.", e);
            }
        }
    }
}
