/*
 * Runs runtime permission requests for the SDK and hands each result to the PermissionListener
 * that asked for it. Results reach it through SdkManager.onRequestPermissionsResult before the
 * generic lifecycle listeners; a result for a request code it did not issue, such as one of the
 * game's own requests, is ignored. Only one request is pending at a time: a new request replaces
 * the listener of an unanswered one.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.game.sdk.common.log.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private static final int REQUEST_CODE = 0x5d01;

    private static PermissionManager instance;

    private PermissionListener pendingListener;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (null == instance) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Permissions that are all granted already (always so below API 23) report onGranted at once;
     * otherwise the missing ones are requested from the activity.
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionListener listener) {
        if (Build.VERSION.SDK_INT < 23) {
            listener.onGranted();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        pendingListener = listener;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * All granted gives onGranted; otherwise onRequestResult receives the permissions with each
     * grant result as text ("0" granted, "-1" denied).
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return;
        }
        PermissionListener listener = pendingListener;
        pendingListener = null;

        // A cancelled request comes back with empty arrays and does not count as granted.
        boolean allGranted = grantResults.length > 0;
        String[] results = new String[grantResults.length];
        for (int i = 0; i < grantResults.length; i++) {
            results[i] = String.valueOf(grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        Log.d("XSDK", "permission result. all granted:" + allGranted);
        if (allGranted) {
            listener.onGranted();
        } else {
            listener.onRequestResult(permissions, results);
        }
    }
}
