package com.game.sdk.service.pay.weixin.h5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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
		this.webView.setLayerType(1, null);
		WebSettings localWebSettings = this.webView.getSettings();
		localWebSettings.setJavaScriptEnabled(true);
		localWebSettings.setDefaultTextEncodingName("utf-8");
		localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		localWebSettings.setCacheMode(2);
		this.webView.addJavascriptInterface(new PayJsBridge(), "platform");
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView paramAnonymousWebView, WebResourceRequest paramAnonymousWebResourceRequest) {
				return shouldOverrideUrlLoading(paramAnonymousWebView, paramAnonymousWebResourceRequest.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView paramAnonymousWebView, String paramAnonymousString) {
				Log.d("XSDK", "weixin h5 pay url. origin:" + SimpleWVClient.originOf(paramAnonymousString));
				if (paramAnonymousString.startsWith("weixin://wap/pay?")) {
					Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramAnonymousString));
					startActivity(localIntent);
				} else {
					Map<String, String> localMap = new HashMap<String, String>();
					localMap.put("Referer", referer);
					Log.d("XSDK", "load url with referer.");
					paramAnonymousWebView.loadUrl(paramAnonymousString, localMap);
				}
				return true;
			}
		});
		this.webView.setWebChromeClient(new JsAlertChromeClient(new JsDialogCallback() {
			public void onJsDialog(String paramAnonymousString, JsResult paramAnonymousJsResult) {
			}
		}));
		this.webView.setDownloadListener(new DownloadHandler(this));
		Log.d("XSDK", "weixin h5 pay load with referer.");
		HashMap<String, String> localHashMap = new HashMap<String, String>();
		localHashMap.put("Referer", this.referer);
		this.webView.loadUrl(this.url, localHashMap);
	}

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		if (RestoreGuard.isRestoredWithoutSdk(paramBundle)) {
			Log.w("XSDK", "WXH5Activity restored into a process where the sdk is not initialized. finishing.");
			finish();
			return;
		}
		HostSystemBars.followActivityBars(this);

		setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_wx_h5_webview"));
		setRequestedOrientation(7);

		Intent localIntent = getIntent();
		this.redirectUrl = localIntent.getStringExtra("redirectUrl");
		this.url = localIntent.getStringExtra("url");
		this.referer = localIntent.getStringExtra("referer");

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

	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		if (paramInt == 4) {
			finish();
			WxH5PayManager.getInstance().checkOrderAgain();
			return true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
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
			finish();
			WxH5PayManager.getInstance().checkOrderAgain();
		}
	}
}
