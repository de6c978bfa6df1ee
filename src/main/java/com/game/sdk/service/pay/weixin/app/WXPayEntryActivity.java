package com.game.sdk.service.pay.weixin.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.game.sdk.common.log.Log;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.login.WeChatPayManager;
import com.game.sdk.ui.utils.HostSystemBars;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		if (RestoreGuard.isRestoredWithoutSdk(paramBundle)) {
			Log.w("XSDK", "WXPayEntryActivity restored into a process where the sdk is not initialized. finishing.");
		} else {
			HostSystemBars.followActivityBars(this);

			if (WeChatPayManager.getInstance().handleResponse(getIntent(), this)) {
				return;
			}
			Log.d("XSDK", "WXPayEntryActivity finish for error.");
		}
		finish();
	}

	@Override
	protected final void onNewIntent(Intent paramIntent) {
		super.onNewIntent(paramIntent);
		WeChatPayManager.getInstance().handleResponse(paramIntent, this);
	}

	@Override
	public void onReq(BaseReq paramBaseReq) {
		Log.d("XSDK", "weixin app pay send req...");
	}

	@Override
	public void onResp(BaseResp paramBaseResp) {
		Log.d("XSDK", "weixin app pay onResp:" + paramBaseResp.errCode + ";msg:" + paramBaseResp.errStr);
		if (paramBaseResp.getType() == 5) {
			try {
				WeChatPayManager.getInstance().onPayResult(paramBaseResp);
			} catch (Exception e) {
				Log.e("XSDK", "weixin app pay onResp handling failed.", e);
			}
		}
		finish();
	}
}
