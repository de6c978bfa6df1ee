/*
 * Returns the device IMEI only when a config switch, the OS level and the READ_PHONE_STATE
 * permission all allow it, and returns an empty string otherwise. The decision is split into pure,
 * package-visible methods that take their inputs as arguments, and the actual read is passed in as
 * an ImeiSource.
 */
package com.game.sdk.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;

/**
 * Reads the device IMEI only when all conditions required to fetch it are met.
 */
public final class ImeiReader {

	/**
	 * Returns the IMEI if enabled, supported, permitted, and readable; otherwise returns {@code ""}.
	 * Never returns {@code null}.
	 *
	 * @param context host context
	 */
	public static String readImei(final Context context) {
		final boolean enabled = isImeiEnabled();
		// Short-circuits: the permission is checked only when the feature is enabled and the
		// context is non-null, and a null context counts as not granted.
		final boolean permissionGranted = enabled
			&& context != null
			&& context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
			== PackageManager.PERMISSION_GRANTED;
		// The anonymous source defers the real read, so ImeiUtils.getImei runs only after
		// canReadImei has passed.
		return readImeiWith(enabled, Build.VERSION.SDK_INT, permissionGranted, new ImeiSource() {
				@Override
				public String read() {
					return ImeiUtils.getImei(context);
				}
			});
	}

	static String readImeiWith(final boolean enabled,
							   final int sdkInt,
							   final boolean permissionGranted,
							   final ImeiSource source) {
		if (!canReadImei(enabled, sdkInt, permissionGranted)) {
			Log.d("XSDK", "imei: not read");
			return "";
		}

		final String imei = source.read();

		// A null or empty read is treated as "not read" and becomes "", so callers never get null.
		if (imei == null || imei.length() == 0) {
			Log.d("XSDK", "imei: not read");
			return "";
		}

		Log.d("XSDK", "imei: read");
		return imei;
	}

	/**
	 * Whether the {@code ug.imei.enable} configuration is set to true.
	 */
	private static boolean isImeiEnabled() {
		final String value = GlobalConfig.getInstance().getLocalConfig("ug.imei.enable");
		// Trimmed and compared ignoring case, so " TRUE " enables the feature, while a missing key
		// or any other value disables it.
		return value != null && "true".equalsIgnoreCase(value.trim());
	}

	static boolean canReadImei(final boolean enabled,
							   final int sdkInt,
							   final boolean permissionGranted) {
		// The SDK range is inclusive from API 23 (M) to API 28 (P). For example, sdkInt 29 returns
		// false even when enabled and permitted.
		return enabled
			&& sdkInt >= Build.VERSION_CODES.M
			&& sdkInt <= Build.VERSION_CODES.P
			&& permissionGranted;
	}

	/** Supplies an IMEI. */
	interface ImeiSource {
		String read();
	}
}
