/*
 * Runs a MiHua H5 payment. It opens the pay URL from the intent in an outside app with
 * ACTION_VIEW, and loads the redirect URL in its own WebView. The flow ends when page script calls
 * platform.payResult or when the user presses back. Both finish the activity and ask
 * MihuaPayManager to recheck the order. onCreate must fill payUrl and redirectUrl before
 * initWebView, because that method uses both.
 */
package com.game.sdk.service.pay.mihua;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.login.DownloadHandler;
import com.game.sdk.login.JsAlertChromeClient;
import com.game.sdk.login.JsDialogCallback;
import com.game.sdk.login.MihuaPayManager;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.ui.utils.HostSystemBars;

public class MiHuaPayActivity extends Activity {
    private WebView webView;
    private String redirectUrl;
    private String payUrl;
    private void initWebView() {
        webView = (WebView) ResourceUtils.findViewByName(this, "R.id.ug_mihua_web_client");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Because wide viewport is on and overview mode is off, the page lays out at its own
        // viewport width instead of being zoomed out to fit.
        webSettings.setLoadWithOverviewMode(false);

        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        //True means supports display zoom control feature.
        webSettings.setBuiltInZoomControls(true);

        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // File URLs are blocked, but content provider URLs can still be read.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.addJavascriptInterface(new MiHuaJsBridge(), "platform");

        // An empty client keeps link navigation inside this WebView instead of passing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient() {

        });
        webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
            @Override
            public void onJsDialog(String msg, JsResult result) {
                // Script alert text is shown as a toast and confirmed at once, so page script
                // carries on without a dialog.
                ResourceUtils.showToast(MiHuaPayActivity.this, msg);
                result.confirm();
            }
        }));

        webView.setDownloadListener(new DownloadHandler(this));
        // The outside payment app starts before the redirect page loads, so this activity stays
        // behind that app while the payment runs.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
        webView.loadUrl(redirectUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
            Log.w("XSDK", "MiHuaPayActivity restored into a process where the sdk is not initialized. finishing.");
            finish();
            return;
        }

        HostSystemBars.followActivityBars(this);

        setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_mihua_h5_webview"));

        Intent intent = getIntent();
        payUrl = intent.getStringExtra("url");
        // The marker is joined with "&", so the incoming URL should already carry a query string;
        // for example "pay?id=7" becomes "pay?id=7&platform=android".
        payUrl += "&platform=android";
        Log.d("XSDK", "mihua h5 pay url. origin:" + SimpleWVClient.originOf(payUrl));

        redirectUrl = intent.getStringExtra("redirectUrl");

        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("XSDK", "onResume called in MiHuaPayActivity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the flow and triggers the recheck, instead of stepping back through the
            // WebView history.
            finish();
            MihuaPayManager.getInstance().recheckOrder();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("XSDK", "onPause called in MiHuaPayActivity.");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("XSDK", "onResume called in MiHuaPayActivity");
    }

    public class MiHuaJsBridge {
        @JavascriptInterface
        public void payResult() {
            Log.d("XSDK", "mihua h5 pay result callback called.");
            finish();
            MihuaPayManager.getInstance().recheckOrder();
        }
    }
}
