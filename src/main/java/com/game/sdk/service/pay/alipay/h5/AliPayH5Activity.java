/*
 * Pays through Alipay H5 by rendering the HTML order form from the intent extra "orderForm" in a
 * WebView. Alipay scheme links go to the Alipay app, web links stay in the WebView, and any other
 * scheme is dropped. The flow ends when the user presses back, when page script calls
 * platform.payResult, or when the form is missing. Each of these finishes the activity and asks
 * AliPayH5Manager to recheck the order. onCreate must set orderForm before initWebView runs,
 * because the form is loaded as page content at the end of setup.
 */
package com.game.sdk.service.pay.alipay.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.login.AliPayH5Manager;
import com.game.sdk.login.DownloadHandler;
import com.game.sdk.login.JsAlertChromeClient;
import com.game.sdk.login.JsDialogCallback;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.ui.utils.HostSystemBars;

public class AliPayH5Activity extends Activity {
    private WebView webView;
    private String orderForm;

    private void initWebView() {
        // The view is found by resource name, so setContentView in onCreate has to run first.
        webView = (WebView) ResourceUtils.findViewByName(this, "R.id.ug_ali_web_client");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page script reaches AliPayJsBridge as window.platform, and payResult is its only
        // callable method.
        webView.addJavascriptInterface(new AliPayJsBridge(), "platform");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w("XSDK", "ali h5 pay ssl error, load cancelled. primaryError:" + error.getPrimaryError());
                // Any certificate error cancels the load instead of letting it go on.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("XSDK", "ali h5 pay url. origin:" + SimpleWVClient.originOf(url));
                // Alipay scheme links open through an ACTION_VIEW intent. startActivity throws
                // when no app can take the intent, and that case goes to the catch below.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // The dialog tells the user that no Alipay client was found. It offers an
                        // install button, which opens the Alipay download page in a browser, and a
                        // cancel button.
                        AlertDialog alertDialog = new AlertDialog.Builder(AliPayH5Activity.this).
                                setMessage("未检测到支付宝客户端，请安装后重试。").setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                            }
                        }).setNegativeButton("取消",null).create();
                        // The dialog window follows this activity's system bar setup before it is
                        // shown.
                        HostSystemBars.follow(alertDialog.getWindow(), AliPayH5Activity.this);
                        alertDialog.show();
                    }
                    return true;
                } else if(url.startsWith("http") || url.startsWith("https")) {
                    // Web links load in this same WebView, and returning true stops the WebView
                    // from loading them a second time.
                    view.loadUrl(url);
                    return true;
                }
                // other schemes are not loaded
                return true;
            }
        });

        webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
            @Override
            public void onJsDialog(String msg, JsResult result) {
                // empty
            }
        }));

        webView.setDownloadListener(new DownloadHandler(this));

        // A null base URL loads the form string as page content, not from an address.
        webView.loadDataWithBaseURL(null, orderForm, "text/html", "utf-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
            Log.w("XSDK", "AliPayH5Activity restored into a process where the sdk is not initialized. finishing.");
            finish();
            return;
        }

        HostSystemBars.followActivityBars(this);

        setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_ali_h5_webview"));
        // SENSOR_PORTRAIT keeps the page in portrait but lets it turn upside down.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Intent intent = getIntent();
        orderForm = intent.getStringExtra("orderForm");

        // An empty or absent form leaves nothing to pay, so the order is rechecked and the
        // activity closes before any WebView is built.
        if(TextUtils.isEmpty(orderForm)) {
            Log.e("XSDK", "orderForm can not be null");
            AliPayH5Manager.getInstance().recheckOrder();
            finish();
            return;
        } else {
            Log.d("XSDK", "ali h5 pay order form received.");
        }

        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Back always ends the payment page and triggers the recheck, instead of stepping back
            // through the WebView history.
            AliPayH5Manager.getInstance().recheckOrder();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("XSDK", "onPause called in AliPayH5Activity. enter ali pay ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("XSDK", "onResume called in AliPayH5Activity");
    }

    public class AliPayJsBridge {
        /**
         * Page script calls this on a WebView background thread, not the main thread.
         */
        @JavascriptInterface
        public void payResult() {
            Log.d("XSDK", "ali h5 pay result callback called.");
            finish();
            AliPayH5Manager.getInstance().recheckOrder();
        }
    }
}
