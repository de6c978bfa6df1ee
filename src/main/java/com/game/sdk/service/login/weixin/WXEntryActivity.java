/*
 * Receives WeChat callbacks by intent, picks which login handler owns the pending request, and
 * lets that handler parse the intent with this activity as the event handler, so onReq and onResp
 * come back here. onResp forwards only auth responses and then always finishes, so the activity
 * lasts for a single round trip.
 */
package com.game.sdk.service.login.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.game.sdk.common.log.Log;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.login.WxLoginManager;
import com.game.sdk.login.WxBindPlugin;
import com.game.sdk.login.WxLoginBase;
import com.game.sdk.ui.utils.HostSystemBars;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives the WeChat responses and hands them to the login handler.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private WxLoginBase handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
            Log.w("XSDK", "WXEntryActivity restored into a process where the sdk is not initialized. finishing.");
            finish();
            return;
        }

        HostSystemBars.followActivityBars(this);

        // The login manager is the default owner; the pending mode read from WxLoginBase is the
        // only thing that switches ownership.
        handler = WxLoginManager.getInstance();
        // pending mode 2 routes the response to the WeChat bind plugin
        if(WxLoginBase.getPendingMode() == 2)
            handler = WxBindPlugin.getInstance();

        // A false result means the intent could not be parsed, so no response will arrive and the
        // activity closes itself.
        if(!handler.handleIntent(getIntent(), this)) {
            Log.d("XSDK", "WXEntryActivity finish for error.");
            finish();
        }
    }

    @Override
    protected final void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Reuses the handler chosen in onCreate instead of reading the pending mode again.
        handler.handleIntent(newIntent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("XSDK", "weixin app login send req...");
    }

    @Override
    public void onResp(BaseResp resp) {
    	Log.d("XSDK","weixin app login onResp:" + resp.errCode + ";msg:" + resp.errStr);
        if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Handler failures are caught and logged so that the finish below still runs.
            try {
                handler.onWxResponse(resp);
            } catch(Exception e) {
                Log.e("XSDK", "weixin app login onResp handling failed.", e);
            }
        }
        finish();
    }
}
