/*
 * Loads pages into a WebView and turns its callbacks into main-frame load events for an
 * IMainFrameLoadListener. loadPage clears the failure and renderer-crash state, announces the
 * request, then loads the URL. Main-frame network errors, HTTP statuses of 400 and up, SSL errors
 * and renderer crashes latch a failure in the WebLoadFailureTracker and notify the listener. Once
 * latched, commit and finish stop reporting success until the next loadPage. URLs are logged only
 * as their origin.
 */
package com.game.sdk.common.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.common.log.Log;
import com.game.sdk.login.PageLoadCallback;

import java.util.Locale;

/*
 * ==========================================================================
 * WebView的Client实现类
 * ==========================================================================
 */
public class SimpleWVClient extends WebViewClient {


    private PageLoadCallback pageListener;

    private boolean initialized = true;

    private final WebLoadFailureTracker failureTracker = new WebLoadFailureTracker();

    private IMainFrameLoadListener mainFrameListener;
    /**
     * Set by a renderer crash and reset only by loadPage.
     */
    private boolean renderProcessGone;

    public SimpleWVClient(PageLoadCallback pageListener) {
        this.pageListener = pageListener;
    }

    static String buildOrigin(String scheme, String host, int port) {
        if (scheme == null || scheme.isEmpty() || host == null || host.isEmpty()) {
            return "";
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        StringBuilder origin = new StringBuilder(normalizedScheme)
                .append("://")
                .append(host.toLowerCase(Locale.ROOT));
        boolean defaultPort = ("http".equals(normalizedScheme) && port == 80)
                || ("https".equals(normalizedScheme) && port == 443);
        if (port != -1 && !defaultPort) {
            origin.append(':').append(port);
        }
        return origin.toString();
    }

    private void cancelSslError(SslErrorHandler handler) {
        handler.cancel();
    }



    /**
     * Reduces a URL to its origin, so logs carry no path or query; a URL without an explicit port
     * yields -1 from Uri.getPort, which buildOrigin omits.
     */
    public static String originOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        return buildOrigin(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public void loadPage(WebView webView, String url) {
        // Both resets come before the listener call and loadUrl, so a failure from the previous
        // load cannot suppress success callbacks for this one.
        renderProcessGone = false;
        failureTracker.onLoadRequested();
        if (mainFrameListener != null) {
            mainFrameListener.onMainFrameLoadRequested();
        }
        webView.loadUrl(url);
    }

    public void setMainFrameListener(IMainFrameLoadListener listener) {
        this.mainFrameListener = listener;
    }

    protected boolean isMainFrameFailed() {
        return failureTracker.isFailed();
    }

    public boolean isRenderProcessGone() {
        return renderProcessGone;
    }

    private void notifyMainFrameFailed() {
        failureTracker.onMainFrameFailed();
        if (mainFrameListener != null) {
            mainFrameListener.onMainFrameLoadFailed();
        }
        if (pageListener != null) {
            pageListener.onFailure();
        }
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Skipped once a main-frame failure has been reported since the last loadPage; navigations
        // not started through loadPage do not clear that flag.
        if (mainFrameListener != null && failureTracker.shouldTreatFinishAsSuccess()) {
            mainFrameListener.onMainFrameLoadCommitted();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Log.d("XSDK", "SimpleWVClient----->onPageFinished");
        if (mainFrameListener != null && failureTracker.shouldTreatFinishAsSuccess()) {
            mainFrameListener.onMainFrameLoadSucceeded();
        }

        if(pageListener != null && failureTracker.shouldTreatFinishAsSuccess())
            pageListener.onSuccess();

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d("XSDK", "SimpleWVClient----->onPageStarted:" + originOf(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every navigation itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This legacy overload only logs; failures are reported by the request-aware overload
        // below, which can tell main-frame errors apart.
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d("XSDK", "SimpleWVClient----->onReceivedError." + errorCode + ";msg:" + description + ";origin:" + originOf(failingUrl));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource errors are ignored, so a broken image or script does not mark the page
        // failed.
        if (!WebLoadFailureTracker.shouldReport(request.isForMainFrame())) {
            return;
        }
        notifyMainFrameFailed();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (!WebLoadFailureTracker.shouldReport(request.isForMainFrame())) {
            return;
        }
        // A null response becomes 0, which is below 400 and so ignored; 404 or 500 marks the main
        // frame failed, while a 3xx does not.
        int statusCode = errorResponse == null ? 0 : errorResponse.getStatusCode();
        if (!WebLoadFailureTracker.isHttpErrorStatus(statusCode)) {
            return;
        }
        Log.d("XSDK", "SimpleWVClient----->onReceivedHttpError. status:" + statusCode);
        notifyMainFrameFailed();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        Log.e("XSDK", "SimpleWVClient----->onReceivedSslError. primaryError:" + error.getPrimaryError());
        // super is not called; cancelling stops the load instead of proceeding past the
        // certificate error.
        cancelSslError(handler);
        notifyMainFrameFailed();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w("XSDK", "SimpleWVClient----->onRenderProcessGone. render process gone");
        renderProcessGone = true;
        notifyMainFrameFailed();
        // Returning true tells WebView the crash was handled, so the app process is not killed;
        // isRenderProcessGone exposes the crash to callers.
        return true;
    }
}
