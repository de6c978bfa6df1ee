/*
 * Runs the TapTap SDK sign-in for a subclass. The SDK is initialised once from the client id and
 * token in GlobalConfig. loginWithScopes is then called with the public_profile scope, and the SDK
 * callbacks are routed to the AccountListener. A successful authorization goes to handleAccount,
 * which the subclass implements using the activityRef and callback fields stored by startLogin.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.lang.ref.WeakReference;

public abstract class TapLoginBase
{
    /**
     * Set to true only after a non-empty client id is found, so a failed init is retried on the
     * next call.
     */
    private volatile boolean initialized = false;
    protected WeakReference<Activity> activityRef;
    protected AccountListener callback;

    protected TapLoginBase()
    {
    }
	
	public void initTapSdk(Activity activity) {
        if (!initialized) {
            String clientId = GlobalConfig.getInstance().getTapClientId();
            String clientToken = GlobalConfig.getInstance().getTapClientToken();
			
			if (TextUtils.isEmpty(clientId)) {
				ResourceUtils.showMessage(activity, "R.string.ug_tap_client_id_empty");
				if (callback != null) {
					// The failure is reported through the listener only if startLogin has already
					// stored one; otherwise the user sees only the toast.
					callback.onLoginFailed(ResourceUtils.getString(activity, "R.string.ug_tap_client_id_empty"));
				}
                return;
            }
			
			initialized = true;
			
            TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 0);
            options.setEnableLog(Log.isEnabled());
            TapTapSdk.init(activity, options);
        }
    }
	
	protected void startLogin(final Activity activity, final AccountListener listener)
    {
		// Stored before the SDK is called, so that handleAccount can reach the listener and
		// activity later, once authorization succeeds.
		this.callback = listener;
		this.activityRef = new WeakReference<>(activity);
		
        try
        {
			if (!initialized) {
				initTapSdk(activity);
			}
			// If init bailed out on an empty client id, the listener has already received
			// onLoginFailed, so no login is attempted.
			if (!initialized) {
				return;
			}
			TapTapLogin.loginWithScopes(activity, new String[]{"public_profile"}, new TapTapCallback<TapTapAccount>() {
				@Override
				public void onSuccess(TapTapAccount tapTapAccount) {
					Log.d("XSDK", "TapTap authorization success");
					handleAccount(tapTapAccount);
				}

				public void onCancel() {
					Log.d("XSDK", "TapTap authorization cancelled");
					listener.onCancel();
				}

				public void onFail(TapTapException e) {
					Log.e("XSDK", "TapTap authorization failed. cause: " + e.getMessage(), e);
					listener.onLoginFailed(e.getMessage());
				}
			});
        }
        catch (Exception e)
        {
			// Exceptions thrown while starting the flow are reported through onLoginFailed.
			// Cancellations and SDK failures arrive through the callback instead.
			listener.onLoginFailed("TapTap login failed with exception:" + e.getMessage());
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    protected abstract void handleAccount(TapTapAccount account);
}
