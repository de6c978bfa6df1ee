/*
 * Tracks connectivity and activity resumes for a set of weakly held listeners and calls them on
 * the main thread. subscribe adds a listener and, on the first call only, builds an
 * AndroidNetworkProbe from the application context and starts it. The probe then reports networks
 * to the registry's tracker, which keeps the set of live networks and a single available flag.
 * Listeners get onNetworkBecameAvailable only when that flag goes from false to true, and
 * onAppBecameActive on each resume callback.
 */
package com.game.sdk.common.network;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NetworkObserver {
	private static final ListenerRegistry registry = new ListenerRegistry();

	private NetworkObserver() {}

	public static void subscribe(final Context context, INetworkEventListener listener) {
		registry.register(listener, new ListenerRegistry.ProbeFactory() {
			@Override
			public ListenerRegistry.NetworkProbe createProbe() {
				return new AndroidNetworkProbe(context.getApplicationContext());
			}
		});
	}

	public static void unsubscribe(INetworkEventListener listener) {
		registry.unregister(listener);
	}

	static final class ListenerRegistry {
        private enum NetworkEvent {
            NETWORK_AVAILABLE,
            APP_ACTIVE
        }

		interface ProbeFactory {
			NetworkProbe createProbe();
		}

		interface NetworkTracker {
			void onAvailable(Object network);

			void onLost(Object network);
		}

		interface NetworkProbe {
			/** 是否具备监听网络状态的条件(ConnectivityManager与ACCESS_NETWORK_STATE权限) */
			boolean canMonitor();
			
			/** 注册可用网络回调 */
			boolean registerCallback(NetworkTracker tracker);
			
			/** 注册Activity恢复到前台的回调 */
			void registerResumeCallback(Runnable callback);

			/** 获取当前活动网络 */
			Object activeNetwork();

			/** 判断网络是否具备上网能力 */
			boolean hasInternet(Object network);

			/** 抛到主线程执行 */
			void post(Runnable command);
		}

		/**
		 * Weak references let a listener that was never unsubscribed be garbage-collected. Cleared
		 * entries are pruned whenever the list is scanned.
		 */
		private final List<WeakReference<INetworkEventListener>> listeners = new ArrayList<WeakReference<INetworkEventListener>>();
		private final Set<Object> activeNetworks = new HashSet<Object>();

		private final NetworkTracker tracker = new NetworkTracker() {
			@Override
			public void onAvailable(Object network) {
				onNetworkAdded(network);
			}

			@Override
			public void onLost(Object network) {
				onNetworkRemoved(network);
			}
		};
		private final Runnable resumeTask = new Runnable() {
			@Override
			public void run() {
				dispatchAsync(NetworkEvent.APP_ACTIVE);
			}
		};
		/**
		 * True while at least one tracked network is up. With networks A and B up, losing A keeps
		 * it true and losing B clears it. When A returns, it is set again and one dispatch fires.
		 */
		private boolean available;
		private NetworkProbe probe;

		void register(INetworkEventListener listener, ProbeFactory factory) {
			if(listener == null) {
				return;
			}
			synchronized (this) {
				if(indexOf(listener) < 0) {
					listeners.add(new WeakReference<INetworkEventListener>(listener));
				}
				start(factory);
			}
		}

		synchronized void unregister(INetworkEventListener listener) {
			int found = indexOf(listener);
			if(found >= 0) {
				listeners.remove(found);
			}
		}

		private int indexOf(INetworkEventListener listener) { // accessed by other methods while holding the instance lock
			// The index counts only live entries, so after the pruning removals it matches the
			// list position that unregister passes to remove.
			int index = 0;
			int found = -1;
			Iterator<WeakReference<INetworkEventListener>> iterator = listeners.iterator();
			while(iterator.hasNext()) {
				INetworkEventListener current = iterator.next().get();
				if(current == null) {
					iterator.remove();
					continue;
				}
				if(current == listener) {
					found = index;
				}
				index++;
			}
			return found;
		}

		private synchronized List<INetworkEventListener> snapshotListeners() {
			List<INetworkEventListener> snapshot = new ArrayList<INetworkEventListener>(listeners.size());
			Iterator<WeakReference<INetworkEventListener>> iterator = listeners.iterator();
			while(iterator.hasNext()) {
				INetworkEventListener current = iterator.next().get();
				if(current == null) {
					iterator.remove();
				} else {
					snapshot.add(current);
				}
			}
			return snapshot;
		}

		/**
		 * Listeners are called on a copy taken under the lock, with the lock released, so a
		 * callback may subscribe or unsubscribe without disturbing the iteration.
		 */
		private void dispatch(NetworkEvent event) {
            for(INetworkEventListener listener : snapshotListeners()) {
                if(event == NetworkEvent.NETWORK_AVAILABLE) {
                    listener.onNetworkBecameAvailable();
                } else {
                    listener.onAppBecameActive();
                }
            }
        }

		private void dispatchAsync(final NetworkEvent event) {
			NetworkProbe activeProbe;
			synchronized (this) {
				// start assigns probe before registering any callback, so the tracker and resume
				// paths that reach here always find it set.
				activeProbe = probe;
			}
			activeProbe.post(new Runnable() {
				@Override
				public void run() {
					dispatch(event);
				}
			});
		}

		private void onNetworkAdded(Object network) {
			synchronized (this) {
				activeNetworks.add(network);
				if(available) {
					return;
				}
				available = true;
			}
			dispatchAsync(NetworkEvent.NETWORK_AVAILABLE);
		}

		private synchronized void onNetworkRemoved(Object network) {
			activeNetworks.remove(network);
			if(activeNetworks.isEmpty()) {
				available = false;
			}
		}

		private void start(ProbeFactory factory) { // accessed by other methods while holding the instance lock
			// Only the first factory is used. Later subscribe calls, even with another context,
			// reuse the existing probe.
			if(probe != null) {
				return;
			}
			NetworkProbe activeProbe = factory.createProbe();
			probe = activeProbe;
			if(activeProbe.canMonitor()) {
				if(activeProbe.registerCallback(tracker)) {
					Object network = activeProbe.activeNetwork();
					// The flag is seeded from the current network, so a network that was already
					// up when monitoring began fires no dispatch when the tracker reports it.
					available = network != null && activeProbe.hasInternet(network);
				}
			}
			activeProbe.registerResumeCallback(resumeTask);
		}
	}
}
