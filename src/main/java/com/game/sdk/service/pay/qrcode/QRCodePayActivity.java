/*
 * Shows a QR code payment page by loading the URL from the intent, with a platform marker added,
 * in a WebView. The page signals that payment is over by calling platform.payResult from script.
 * That call closes the activity and starts a retried order check on QrCodePayManager. Pressing
 * back also closes the activity and starts the same retried check.
 */
package com.game.sdk.service.pay.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.login.DownloadHandler;
import com.game.sdk.login.JsAlertChromeClient;
import com.game.sdk.login.JsDialogCallback;
import com.game.sdk.login.QrCodePayManager;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.ui.utils.HostSystemBars;

public class QRCodePayActivity extends Activity {
    private WebView webView;
    private String payUrl;
    private void initWebView() {
        webView = (WebView) ResourceUtils.findViewByName(this, "R.id.ug_qrcode_web_client");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page script reaches QRCodeJsBridge as window.platform.
        webView.addJavascriptInterface(new QRCodeJsBridge(), "platform");

        // Script dialogs go to a callback that ignores them.
        webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
            @Override
            public void onJsDialog(String msg, JsResult result) {
                // empty
            }
        }));

        webView.setDownloadListener(new DownloadHandler(this));

        webView.loadUrl(payUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
            Log.w("XSDK", "QRCodePayActivity restored into a process where the sdk is not initialized. finishing.");
            finish();
            return;
        }

        HostSystemBars.followActivityBars(this);

        setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_qrcode_h5_webview"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Intent intent = getIntent();
        payUrl = intent.getStringExtra("url");
        // The marker is joined with "&", so the URL should already carry a query string; for
        // example "pay?id=7" becomes "pay?id=7&platform=android".
        payUrl += "&platform=android";
        Log.d("XSDK", "qrcode h5 pay url. origin:" + SimpleWVClient.originOf(payUrl));

        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page instead of stepping back through the WebView history. The recheck
        // goes through QrCodePayManager, like the bridge below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            QrCodePayManager.getInstance().retryCheckOrder();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("XSDK", "onPause called in WXH5Activity. enter weixin pay ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("XSDK", "onResume called in WXH5Activity");
    }

    public class QRCodeJsBridge {
        /**
         * Page script calls this on a WebView background thread. It ends the flow with the same
         * retried order check as back.
         */
        @JavascriptInterface
        public void payResult() {
            Log.d("XSDK", "qrcode h5 pay result callback called.");
            finish();
            QrCodePayManager.getInstance().retryCheckOrder();
        }
    }
}
