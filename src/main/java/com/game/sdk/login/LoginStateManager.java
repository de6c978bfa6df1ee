/*
 * Holds one process-wide logged-in flag and notifies the registered listeners only when the flag
 * actually changes.
 */
package com.game.sdk.login;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 登录态管理：线程安全的进程内单例，登录态翻转时通知监听者。
 */
public final class LoginStateManager {

	private static final LoginStateManager instance = new LoginStateManager();

	public static LoginStateManager getInstance() {
		return instance;
	}

	private LoginStateManager() {
	}

	private boolean loggedIn = false;
	/**
	 * CopyOnWriteArrayList lets setLoggedIn iterate while other threads add or remove listeners. A
	 * listener removed during a notification may still receive that round.
	 */
	private final List<LoginStateListener> listeners = new CopyOnWriteArrayList<LoginStateListener>();

	public void addListener(LoginStateListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeListener(LoginStateListener l) {
		if (l != null) {
			listeners.remove(l);
		}
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * 设置登录态。状态发生翻转时通知所有 {@link LoginStateListener}。
	 */
	public void setLoggedIn(boolean next) {
		boolean prev;
		// The flip is decided under the lock, but listeners are called outside it, so a listener
		// can call back into this manager without blocking.
		synchronized (this) {
			prev = this.loggedIn;
			// Setting the same value again returns early, so listeners never see a repeated state.
			if (prev == next) return;
			this.loggedIn = next;
		}
		for (LoginStateListener l : listeners) {
			l.onStateChanged(next);
		}
	}

	public void logout() {
		setLoggedIn(false);
	}

	/** 登录态变化观察者。 */
	public interface LoginStateListener {
		void onStateChanged(boolean loggedIn);
	}
}
