/*
 * Holds one process-wide flag for whether the user has agreed to the protocol, the state the
 * login pages' agreement check boxes share, and notifies the registered listeners only when the
 * flag actually changes.
 */
package com.game.sdk.login;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 协议同意状态管理：线程安全的进程内单例，同意状态翻转时通知监听者。
 */
public final class LoginStateManager {

	private static final LoginStateManager instance = new LoginStateManager();

	public static LoginStateManager getInstance() {
		return instance;
	}

	private LoginStateManager() {
	}

	private boolean agreed = false;
	/**
	 * CopyOnWriteArrayList lets setAgreed iterate while other threads add or remove listeners. A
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

	public synchronized boolean isAgreed() {
		return agreed;
	}

	/**
	 * 设置协议同意状态。状态发生翻转时通知所有 {@link LoginStateListener}。
	 */
	public void setAgreed(boolean next) {
		boolean prev;
		// The flip is decided under the lock, but listeners are called outside it, so a listener
		// can call back into this manager without blocking.
		synchronized (this) {
			prev = this.agreed;
			// Setting the same value again returns early, so listeners never see a repeated state.
			if (prev == next) return;
			this.agreed = next;
		}
		for (LoginStateListener l : listeners) {
			l.onStateChanged(next);
		}
	}

	public void clearAgreement() {
		setAgreed(false);
	}

	/** 同意状态变化观察者。 */
	public interface LoginStateListener {
		void onStateChanged(boolean agreed);
	}
}
