/*
 * Shows a document page in a WebView with JavaScript disabled. The page comes from the url extra,
 * under a title from the name extra and a close button. onCreate builds the views, then
 * setupWebView creates a SimpleWVClient and a WebLoadFailurePanel whose retry action calls
 * loadProtocolPage again. loadProtocolPage either loads the URL through the client or, when the
 * URL is empty, shows the failure panel directly. setupWebView must run before loadProtocolPage,
 * because loading uses webClient and failurePanel.
 */
package com.game.sdk.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.common.web.WebLoadFailurePanel;
import com.game.sdk.login.PageLoadCallback;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.ui.utils.HostSystemBars;

public class ProtocolWebActivity extends Activity {
	private WebView webView;
	private WebLoadFailurePanel failurePanel;
	private String url;
	private SimpleWVClient webClient;

	private void loadProtocolPage() {
		// A null or empty url never reaches the WebView. The failure panel is shown instead, and a
		// retry lands back here with the same result.
		if (TextUtils.isEmpty(this.url)) {
			Log.w("XSDK", "protocol url is empty. show the load failure panel.");
			// failurePanel stays null until setupWebView has run.
			if (this.failurePanel != null) {
				this.failurePanel.onMainFrameLoadFailed();
			}
			return;
		}
		this.webClient.loadPage(this.webView, this.url);
	}

	private void setupWebView(Context context) {
		WebSettings webSettings = this.webView.getSettings();
		// Scripts on the loaded page do not run.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setDomStorageEnabled(true);
		// Wide viewport together with overview mode zooms the page out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// The load callbacks are empty. Main-frame failures reach the user through failurePanel,
		// which is registered below.
		this.webClient = new SimpleWVClient(new PageLoadCallback() {
			public void onFailure() {
			}

			public void onSuccess() {
			}
		});
		this.failurePanel = new WebLoadFailurePanel(this.webView, new WebLoadFailurePanel.IRetryAction() {
			public void onRetry() {
				loadProtocolPage();
			}
		});
		// Main-frame load events from the client go to the panel, which also offers the retry.
		this.webClient.setMainFrameListener(this.failurePanel);
		this.webView.setWebViewClient(this.webClient);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate, and only in landscape configuration.
		if (GlobalConfig.getInstance().isOrientationLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		}
		super.onCreate(savedInstanceState);
		if (RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
			Log.w("XSDK", "ProtocolWebActivity restored into a process where the sdk is not initialized. finishing.");
			finish();
			return;
		}

		HostSystemBars.followActivityBars(this);
		setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_protocol_dialog_view"));
		LinearLayout closeButton = (LinearLayout) ResourceUtils.findView(this, "R.id.ug_btn_close");
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		this.url = intent.getStringExtra("url");
		String name = intent.getStringExtra("name");
		TextView titleView = (TextView) ResourceUtils.findView(this, "R.id.ug_protocol_title");
		titleView.setText(name);

		this.webView = (WebView) ResourceUtils.findView(this, "R.id.ug_webview");
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.setHorizontalScrollBarEnabled(false);

		// The WebView must be found before setup, and setup must finish before the page loads.
		setupWebView(this);
		loadProtocolPage();
	}
}
