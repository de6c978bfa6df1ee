/*
 * Callback for a permission request: all granted, or the requested permissions with string
 * results.
 */
package com.game.sdk.login;

public interface PermissionListener {
	void onGranted();
	void onRequestResult(String[] permission, String[]grantResult);
}
