/*
 * Loads an OAID provider implementation by reflection and drives it. Both initOaid and fetchOaid
 * resolve the provider through getOaidProvider, which caches the first instance it creates in a
 * static field. If the implementation class is absent, both methods log and stop, and fetchOaid
 * still invokes its callback so the caller is never left waiting. fetchOaid asks the provider to
 * load a certificate whose name comes from local config.
 */
package com.game.sdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;

public class OaidManager {

	private static OaidProvider oaidProvider;
	private static String oaid = "";

	public static String getOaid() {
		return oaid;
	}

	public static void initOaid(Context context) {
		oaidProvider = getOaidProvider();

		if (oaidProvider == null) {
			Log.d("XSDK", "oaid init failed. oaidInterface is null. are u add oaid impl module?");
			return;
		}
		oaidProvider.init();
	}

	public static void fetchOaid(Context context, final Callback callback) {
		oaidProvider = getOaidProvider();

		if (oaidProvider == null) {
			Log.d("XSDK", "fetchOAID failed. oaidInterface is null. are u add oaid impl module?");
			if (callback != null) {
				callback.onDone();
			}
			return;
		}

		final String oaidCertName = GlobalConfig.getInstance().getLocalConfig("ug.oaid.cert.name");
		// An empty or missing ug.oaid.cert.name setting falls back to game.cert.pem.
		final String certName = TextUtils.isEmpty(oaidCertName) ? "game.cert.pem" : oaidCertName;
		oaidProvider.loadCert(context, certName, new Callback() {
			@Override
			public void onDone() {
				// Under the provider contract, onDone means the fetch failed, so the caller's
				// callback doubles as the failure path.
				Log.e("XSDK", "sdk fetched oaid failed");
				if (callback != null) {
					callback.onDone();
				}
			}
		});
	}


	private static OaidProvider getOaidProvider() {
		// A failed lookup leaves the field null, so every later call tries the reflection again.
		if (oaidProvider == null) {
			try {
				String name = "com.game.sdk.support.oaid.OAIDDefaultImpl";
				oaidProvider = (OaidProvider) ReflectUtils.newInstanceByName(name);
			} catch (ClassNotFoundException e) {
				Log.d("XSDK", "doInstance failed for class:com.game.sdk.support.oaid.OAIDDefaultImpl");
			}
		}
		return oaidProvider;
	}
}
