package com.game.sdk.service.pay.weixin.h5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.login.DownloadHandler;
import com.game.sdk.login.JsAlertChromeClient;
import com.game.sdk.login.JsDialogCallback;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.login.WxH5PayManager;
import com.game.sdk.ui.utils.HostSystemBars;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WXH5Activity extends Activity {
	private WebView webView;
	private String redirectUrl;
	private String url;
	private String referer;

	private void loadPayPage() {
		this.webView = ((WebView) ResourceUtils.findView(this, "R.id.ug_wx_web_client"));
		this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page script reaches this bridge as the global object platform. Only its
		// @JavascriptInterface method payResult can be called from script.
		this.webView.addJavascriptInterface(new PayJsBridge(), "platform");
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("XSDK", "weixin h5 pay url. origin:" + SimpleWVClient.originOf(url));
				// Only URLs with this exact prefix leave the WebView. Any app that handles the
				// scheme receives them.
				if (url.startsWith("weixin://wap/pay?")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// Returning true cancels the WebView's own load. The URL is loaded again here
					// so that it carries the Referer header, which every page load in this
					// activity sends.
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Referer", referer);
					Log.d("XSDK", "load url with referer.");
					view.loadUrl(url, headers);
				}
				return true;
			}
		});
		this.webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
			public void onJsDialog(String message, JsResult result) {
			}
		}));
		this.webView.setDownloadListener(new DownloadHandler(this));
		Log.d("XSDK", "weixin h5 pay load with referer.");
		// The first load also sends Referer, using the value normalized in onCreate.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Referer", this.referer);
		this.webView.loadUrl(this.url, headers);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
			Log.w("XSDK", "WXH5Activity restored into a process where the sdk is not initialized. finishing.");
			finish();
			return;
		}
		HostSystemBars.followActivityBars(this);

		setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_wx_h5_webview"));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		Intent intent = getIntent();
		this.redirectUrl = intent.getStringExtra("redirectUrl");
		this.url = intent.getStringExtra("url");
		this.referer = intent.getStringExtra("referer");

		// With no url or referer there is nothing to load. The order status is still re-checked
		// before the activity closes, so the caller gets an outcome either way.
		if ((TextUtils.isEmpty(this.url)) || (TextUtils.isEmpty(this.referer))) {
			Log.e("XSDK", "url and referer can not be null");
			WxH5PayManager.getInstance().checkOrderAgain();
			finish();
			return;
		}
		this.referer = this.referer.trim();
		if (!this.referer.startsWith("http")) {
			this.referer = ("http://" + this.referer);
		}
		try {
			// The parameter is appended with "&", so url must already contain a query string.
			// URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc".
			this.url = (this.url + "&redirect_url=" + URLEncoder.encode(this.redirectUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("XSDK", "encode redirect url failed.", e);
		}
		Log.d("XSDK", "weixin h5 pay. origin:" + SimpleWVClient.originOf(this.url));
		loadPayPage();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key closes the page and then asks the manager to re-check the order. Any other key
	 * goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			WxH5PayManager.getInstance().checkOrderAgain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPause() {
		super.onPause();
		Log.d("XSDK", "onPause called in WXH5Activity. enter weixin pay ");
	}

	public void onResume() {
		super.onResume();
		Log.d("XSDK", "onResume called in WXH5Activity");
	}

	public class PayJsBridge {
		public PayJsBridge() {
		}
		@JavascriptInterface
		public void payResult() {
			Log.d("XSDK", "weixin h5 pay result callback called.");
			// Same two steps in the same order as the back key: close the page, then re-check the
			// order.
			finish();
			WxH5PayManager.getInstance().checkOrderAgain();
		}
	}
}
