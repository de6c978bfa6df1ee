/*
 * Binds a TapTap account to a user on the SDK side: bind stores the uid of the user to bind to and
 * hands off to the base class, which later calls handleAccount with the TapTap account.
 * handleAccount packs the account profile and MAC token details into a JSON string and sends it
 * with the uid and open id through AccountApi.bindTapTap. The server's answer is then reported to the listener on
 * the main thread. One lazily created instance serves all calls.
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

/**
 * TapTap 账号绑定。
 */
public class TapTapBindPlugin extends TapLoginBase {

    private static TapTapBindPlugin instance;

    /**
     * Written by bind and read later in handleAccount when the bind request is made; volatile
     * makes that write visible if the callback runs on another thread.
     */
    private volatile String uid;

    private TapTapBindPlugin() {
    }

    public static TapTapBindPlugin getInstance() {
        if (instance == null) {
            instance = new TapTapBindPlugin();
        }
        return instance;
    }

    public void bind(Activity activity, String uid, AccountListener callback) {
        this.uid = uid;
        super.startLogin(activity, callback);
    }

    @Override
    protected void handleAccount(TapTapAccount account) {
        final Activity activity = activityRef.get();
        // If the activity reference has been cleared, the login fails at once without calling the
        // server.
        if (activity == null) {
            callback.onLoginFailed("TapTap verify failed. activity is null");
            return;
        }
        AccessToken token = account.getAccessToken();
        String accessToken = null;
        // A null token makes getKid throw inside this try, which leaves accessToken null, so the
        // flow ends in the parse-failure branch.
        try {
            JSONObject json = new JSONObject();
            json.put("unionID", account.getUnionId());
            json.put("nickName", account.getName());
            json.put("avatar", account.getAvatar());
            json.put("kid", token.getKid());
            json.put("mac_key", token.getMacKey());
            json.put("mac_algorithm", token.getMacAlgorithm());
            accessToken = json.toString();
        } catch (Exception err) {
            Log.e("XSDK", "TapTap bind token to json failed.", err);
        }
        if (TextUtils.isEmpty(accessToken)) {
            callback.onLoginFailed("TapTap verify failed. access token parse failed");
            Log.e("XSDK", "TapTap verify failed. access token parse failed");
            return;
        }
        AccountApi.bindTapTap(uid, account.getOpenId(), accessToken, new ResultCallback<UUser>() {
            @Override
            public void onFailure(final int code, final String msg) {
                // Both outcomes are posted to the main looper, so the listener runs on the main
                // thread whichever thread delivers the result.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoginFailed(msg);
                    }
                });
            }

            @Override
            public void onSuccess(final UUser user) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoginSuccess(user);
                    }
                });
            }
        });
    }
}
