/*
 * Implements the registry's probe on Android. ConnectivityManager supplies network callbacks and
 * the current network, the Application's activity lifecycle supplies resume events, and a
 * main-looper Handler runs the dispatches. The registry calls registerCallback, activeNetwork and
 * hasInternet only after canMonitor returns true, so those three can assume a non-null
 * ConnectivityManager.
 */
package com.game.sdk.common.network;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;

final class AndroidNetworkProbe implements NetworkObserver.ListenerRegistry.NetworkProbe {
	private final Context context;
	private final ConnectivityManager connectivityManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	AndroidNetworkProbe(Context context) {
		this.context = context;
		this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean canMonitor() {
		// Both a ConnectivityManager and the ACCESS_NETWORK_STATE grant are needed. When either is
		// missing, network tracking is skipped, but the registry still registers the resume
		// callback.
		boolean canQuery = connectivityManager != null && context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
		if(!canQuery) {
			Log.info(Constants.TAG, "network observer: no ACCESS_NETWORK_STATE, network callback not registered");
		}
		return canQuery;
	}

	@Override
	public boolean registerCallback(final NetworkObserver.ListenerRegistry.NetworkTracker tracker) {
		// Only networks with the internet capability match this request, so those are the only
		// ones reported to the tracker.
		NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();
		ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				tracker.onAvailable(network);
			}

			@Override
			public void onLost(Network network) {
				tracker.onLost(network);
			}
		};
		try {
			connectivityManager.registerNetworkCallback(request, callback);
		} catch(SecurityException unsupported) {
			Log.w(Constants.TAG, "network observer: registerNetworkCallback rejected by the system, network callback not registered");
			return false;
		}
		Log.info(Constants.TAG, "network observer: network callback registered");
		return true;
	}

	@Override
	public void registerResumeCallback(final Runnable onResume) {
		// Resume events need the context to be an Application. Otherwise only a warning is logged
		// and onAppBecameActive never fires.
		if (context instanceof Application) {
			((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle bundle) {}

				@Override
				public void onActivityStarted(Activity activity) {

				}

				@Override
				public void onActivityResumed(Activity activity) {
					// Runs on every activity resume, including moves between the app's own
					// activities, not only a return from the background.
					onResume.run();
				}

				@Override
				public void onActivityPaused(Activity activity) {

				}

				@Override
				public void onActivityStopped(Activity activity) { }

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

				@Override
				public void onActivityDestroyed(Activity activity) {}
			});
			return;
		}
		Log.w(Constants.TAG, "network observer: application context is not an Application, resumed callback not registered");
	}

	@Override
	public Object activeNetwork() {
		return connectivityManager.getActiveNetwork();
	}

	@Override
	public boolean hasInternet(Object network) {
		// The cast relies on the network coming from activeNetwork, which returns a Network or
		// null; the registry checks for null before calling this.
		NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities((Network)network);
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	@Override
	public void post(Runnable command) {
		mainHandler.post(command);
	}
}
