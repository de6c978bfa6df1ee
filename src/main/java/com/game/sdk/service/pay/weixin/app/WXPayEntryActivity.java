/*
 * Receives WeChat payment results. onCreate and onNewIntent pass the incoming intent to
 * WeChatPayManager.handleResponse, with this activity as the event handler. onResp forwards
 * payment-type responses to WeChatPayManager.onPayResult and then closes the activity. The
 * activity finishes at once if the process was restored without an initialized SDK, or if
 * handleResponse returns false.
 */
package com.game.sdk.service.pay.weixin.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.game.sdk.common.log.Log;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.login.WeChatPayManager;
import com.game.sdk.ui.utils.HostSystemBars;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
			Log.w("XSDK", "WXPayEntryActivity restored into a process where the sdk is not initialized. finishing.");
		} else {
			HostSystemBars.followActivityBars(this);

			// A true result returns without finishing, so the activity stays open until onResp
			// closes it. A false result falls through to finish.
			if (WeChatPayManager.getInstance().handleResponse(getIntent(), this)) {
				return;
			}
			Log.d("XSDK", "WXPayEntryActivity finish for error.");
		}
		finish();
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		WeChatPayManager.getInstance().handleResponse(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d("XSDK", "weixin app pay send req...");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("XSDK", "weixin app pay onResp:" + resp.errCode + ";msg:" + resp.errStr);
		// Only payment-type responses reach onPayResult. A response of any other type just closes
		// the activity.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// Any exception from onPayResult is logged and swallowed, so finish below always runs.
			try {
				WeChatPayManager.getInstance().onPayResult(resp);
			} catch (Exception e) {
				Log.e("XSDK", "weixin app pay onResp handling failed.", e);
			}
		}
		finish();
	}
}
