/*
 * Sees each runtime permission result through SdkManager.onRequestPermissionsResult, before the
 * generic lifecycle listeners. The SDK requests no permission of its own yet, so every result
 * belongs to the game: it is only logged here and left to those listeners.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.common.log.Log;

public class PermissionManager {

    private static PermissionManager instance;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (null == instance) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.d("XSDK", "permission result. request code:" + requestCode);
    }
}
