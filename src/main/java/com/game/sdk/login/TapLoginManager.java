/*
 * Singleton that finishes a TapTap login. Once the SDK authorizes, handleAccount packs the
 * account's union id, name, avatar and MAC token fields into a JSON string. That string and the
 * open id and device id go to AccountApi.tapLogin, and the backend result reaches the listener
 * stored by TapLoginBase, always posted on the main thread.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;

import org.json.JSONObject;

public class TapLoginManager extends TapLoginBase
{
    private static TapLoginManager instance;

    private TapLoginManager()
    {
    }

    public static TapLoginManager getInstance()
    {
        if (instance == null)
            instance = new TapLoginManager();

        return instance;
    }

    @Override
    protected void handleAccount(final TapTapAccount account)
    {
        // activityRef is weak, so the activity may already be gone by the time authorization
        // returns, and the login then fails.
        final Activity activity = activityRef.get();
        if (activity == null)
        {
			callback.onLoginFailed("TapTap verify failed. activity is null");
            return;
        }
		
		AccessToken accessToken = account.getAccessToken();
        // It stays empty if building the JSON throws, which the isEmpty check below turns into a
        // login failure.
        String verifyToken = "";
        try {
            JSONObject tokenJson = new JSONObject();
            tokenJson.put("unionID", account.getUnionId());
			tokenJson.put("nickName", account.getName());
			tokenJson.put("avatar", account.getAvatar());
            // kid, mac_key and mac_algorithm are copied from the access token so the backend can
            // verify the login.
            tokenJson.put("kid", accessToken.getKid());
            tokenJson.put("mac_key", accessToken.getMacKey());
            tokenJson.put("mac_algorithm", accessToken.getMacAlgorithm());
            verifyToken = tokenJson.toString();
        } catch (Exception e) {
            Log.e("XSDK", "TapTap login token to json failed.", e);
        }

		if (TextUtils.isEmpty(verifyToken))
		{
			callback.onLoginFailed("TapTap verify failed. access token parse failed");
			Log.e("XSDK", "TapTap verify failed. access token parse failed");
			return;
		}

		AccountApi.tapLogin(DeviceIdUtils.getDeviceId(activityRef.get()), account.getOpenId(), verifyToken, new ResultCallback<UUser>() {
				@Override
				public void onSuccess(final UUser user) {
					// The result is posted to the main looper, so listener callbacks run on the UI
					// thread whichever thread AccountApi answers on.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onLoginSuccess(user);
							}
						});
				}

				@Override
				public void onFailure(final int code, final String message) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								callback.onLoginFailed(message);
							}
						});
				}
			});
    }

    /**
     * Starts the TapTap authorization flow to obtain credentials for backend verification.
     *
     * @param activity The activity that initiates the login.
     */
    public void login(Activity activity, AccountListener listener)
    {
		// Delegates to startLogin, which stores the listener and activity that handleAccount later
		// reads.
		super.startLogin(activity, listener);
	}
}
