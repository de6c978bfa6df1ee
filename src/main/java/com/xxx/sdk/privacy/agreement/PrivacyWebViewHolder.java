/*
 * Keeps one process-wide WebView and its PrivacyWebViewClient for the privacy detail dialogs, so
 * each dialog reuses the same view. getWebView builds and configures the view on first use, and
 * loadPage routes loads through the client. destroyWebView drops both, so the next getWebView
 * starts fresh. The last load listener is stored, so a rebuilt client gets it too.
 */
package com.xxx.sdk.privacy.agreement;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.IMainFrameLoadListener;

public class PrivacyWebViewHolder {
    private static PrivacyWebViewHolder instance;
    private WebView webView;
    private PrivacyWebViewClient client;
    private IMainFrameLoadListener listener;


    /**
     * Created on the first call and kept for the rest of the process.
     */
    public static PrivacyWebViewHolder getInstance(){
        if (instance == null) {
            instance = new PrivacyWebViewHolder();
        }
        return instance;
    }


    private void configureWebView(Context context) {
        if (webView == null) {
            createWebView(context);
        }
        WebSettings settings = webView.getSettings();
        // JavaScript, DOM storage, content access and geolocation are turned off, so pages render
        // without scripts.
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setGeolocationEnabled(false);
        settings.setDatabasePath(context.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        client = new PrivacyWebViewClient(new PageLoadListener() {
            @Override
            public void onPageFinished() {
            }


            @Override
            public void onPageStarted() {
            }
        });
        // The stored listener goes to each new client, so a view rebuilt after destroyWebView
        // still reports to the panel registered earlier.
        client.setLoadListener(listener);
        webView.setWebViewClient(client);
        // An empty HTML document is loaded so the new view starts on a blank page.
        webView.loadData("", "text/html", "UTF-8");
    }


    public WebView getWebView(Context context){
        if (webView == null) {
            configureWebView(context);
        }
        webView.setVisibility(View.VISIBLE);
        return webView;
    }


    public void destroyWebView() {
        WebView oldWebView = webView;
        // The fields are cleared before destroying, so isRenderGone turns false and the next
        // getWebView builds a new view even if destroy throws.
        webView = null;
        client = null;
        if (oldWebView == null) {
            return;
        }
        ResourceUtils.removeSelfFromParent(oldWebView);

        try {
            oldWebView.destroy();
        } catch (Exception e) {
            Log.w("U8SDK", "destroy dead privacy detail webview failed. "
                    + e.getClass().getSimpleName());
        }
    }


    public void setLoadListener(IMainFrameLoadListener listener) {
        this.listener = listener;
        if (client != null) {
            client.setLoadListener(listener);
        }
    }


    public void loadPage(String url) {
        if (webView == null) {
            Log.w("U8SDK", "request load ignored. webview is not ready.");
            return;
        }
        // Without a client the URL is loaded directly, bypassing the tracker and the listener
        // callbacks.
        if (client == null) {
            Log.w("U8SDK", "request load falls back to loadUrl. web view client is not ready.");
            webView.loadUrl(url);
            return;
        }
        client.loadUrl(webView, url);
    }


    public void createWebView(Context context) {
        webView = new WebView(context);
        // The view fills the wrapper it is added to.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        try {
            this.configureWebView(context);
        } catch (Exception e) {
            Log.e("XSDK", "instanceWebView failed.", e);
        }
    }

    public boolean isRenderGone() {
        return client != null && client.isRenderProcessGone();
    }
}
