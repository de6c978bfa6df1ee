/*
 * Contract loaded by reflection in OaidManager: initialise the underlying SDK, then load a named
 * certificate.
 */
package com.game.sdk.login;

import android.content.Context;

public interface OaidProvider {
	/**
	 * 初始化oaid sdk
	 */
	void init();

	/**
	 * 读取cert文件，调用 onDone 表示异步获取oaid失败
	 *
	 * @param cert 证书文件名
	 * @param callback 调用 callback#onDone 表示异步获取oaid失败
	 */
	void loadCert(Context context, String cert, Callback callback);
}
