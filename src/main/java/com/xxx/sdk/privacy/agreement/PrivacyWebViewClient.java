/*
 * Reports whether the main document of a page loaded, for the privacy detail WebView. loadUrl
 * clears the render flag and notifies the tracker and the IMainFrameLoadListener before the load
 * starts. Later callbacks pass success, main-frame errors, HTTP errors and render-process death to
 * that listener through the WebLoadFailureTracker. A separate PageLoadListener hears every page
 * start and finish whatever the outcome, and isRenderProcessGone lets the holder decide whether
 * the view must be rebuilt.
 */
package com.xxx.sdk.privacy.agreement;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.web.IMainFrameLoadListener;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.common.web.WebLoadFailureTracker;

public class PrivacyWebViewClient extends WebViewClient {
    private PageLoadListener pageListener;
    /**
     * Set later through setLoadListener and may be null; every use checks for that.
     */
    private IMainFrameLoadListener loadListener;
    private final WebLoadFailureTracker loadFailureTracker = new WebLoadFailureTracker();
    private boolean renderProcessGone;


    public PrivacyWebViewClient(PageLoadListener pageListener) {
        this.pageListener = pageListener;
    }


    private void reportFailure() {
        // The tracker records the failure before the listener hears of it.
        loadFailureTracker.onMainFrameFailed();
        if (loadListener != null) {
            loadListener.onMainFrameLoadFailed();
        }
    }


    public void loadUrl(WebView webView, String url) {
        // A new load clears the render-gone flag, so a reload on a working view is not taken for a
        // dead one.
        renderProcessGone = false;
        loadFailureTracker.onLoadRequested();
        if (loadListener != null) {
            loadListener.onMainFrameLoadRequested();
        }
        webView.loadUrl(url);
    }


    public void setLoadListener(IMainFrameLoadListener loadListener) {
        this.loadListener = loadListener;
    }


    public boolean isRenderProcessGone() {
        return renderProcessGone;
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        // Commit and finish both report to the listener only when the tracker allows it for the
        // current load.
        if (loadListener != null && loadFailureTracker.shouldTreatFinishAsSuccess()) {
            loadListener.onMainFrameLoadCommitted();
        }
    }


    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Log.d("U8SDK", "SimpleWVClient----->onPageFinished");
        if (loadListener != null && loadFailureTracker.shouldTreatFinishAsSuccess()) {
            loadListener.onMainFrameLoadSucceeded();
        }
        if (pageListener != null) {
            pageListener.onPageFinished();
        }
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        Log.d("U8SDK", "SimpleWVClient----->onPageStarted:" + SimpleWVClient.originOf(url));
        if (pageListener != null) {
            this.pageListener.onPageStarted();
        }
    }


    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        Log.d("U8SDK", "SimpleWVClient----->onReceivedError" +
                "." + errorCode + ";msg:" + description + ";origin:" + SimpleWVClient.originOf(failingUrl));
    }


    @Override
    public void onReceivedError(
            WebView webView,
            WebResourceRequest request,
            WebResourceError error) {
        super.onReceivedError(webView, request, error);
        if (!WebLoadFailureTracker.shouldReport(request.isForMainFrame())) {
            return;
        }
        reportFailure();
    }


    @Override
    public void onReceivedHttpError(
            WebView webView,
            WebResourceRequest request,
            WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        if (!WebLoadFailureTracker.shouldReport(request.isForMainFrame())) {
            return;
        }
        // A missing response is passed on as status 0, and isHttpErrorStatus judges it like any
        // other code.
        int statusCode = errorResponse == null ? 0 : errorResponse.getStatusCode();
        if (!WebLoadFailureTracker.isHttpErrorStatus(statusCode)) {
            return;
        }
        Log.d("U8SDK", "SimpleWVClient----->onReceivedHttpError." + " status:" + statusCode);
        reportFailure();
    }


    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        Log.w("U8SDK", "SimpleWVClient----->onRenderProcessGone." + " render process gone");
        // The flag lets PrivacyWebViewHolder.isRenderGone send the retry path into a rebuild.
        // Returning true tells Android the app has handled the crash, so the app process is not
        // killed.
        renderProcessGone = true;
        reportFailure();
        return true;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }


}
