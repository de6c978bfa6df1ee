/*
 * Callbacks that NetworkObserver delivers on the main thread to subscribed listeners.
 */
package com.game.sdk.common.network;

public interface INetworkEventListener {
	/**
	 * 网络由不可用变为可用时触发.
	 * 注：回调在主线程
	 */
	public void onNetworkBecameAvailable();
	
	/**
	 * 应用状态激活(Activity恢复到前台时触发)
	 * 注：回调在主线程
	 */
	public void onAppBecameActive();
}
