/*
 * Refreshes the SDK's remote device configuration and applies the result to GlobalConfig, allowing
 * only one fetch at a time. The refreshing flag is set when a fetch starts and cleared on the main
 * thread when it succeeds or fails. A call made while a fetch is pending, or before the SDK is
 * initialized, does nothing. The fetcher and thread runner are interfaces, so the package-private
 * constructor can take substitutes, while getInstance wires in the network fetcher and the
 * main-thread runner.
 */
package com.game.sdk.login;

import android.os.Handler;
import android.os.Looper;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;

public class ConfigRefresher {

  private final ConfigFetcher fetcher;
  private final ThreadRunner mainRunner;
  private boolean refreshing;
  private static ConfigRefresher instance;

  ConfigRefresher(ConfigFetcher fetcher, ThreadRunner mainRunner) {
    this.fetcher = fetcher;
    this.mainRunner = mainRunner;
  }

  public static ConfigRefresher getInstance() {
    if (instance == null) {
      instance = new ConfigRefresher(new RemoteConfigFetcher(), new MainThreadRunner());
    }
    return instance;
  }

  /**
   * A pure decision that is true only for an initialized SDK with no fetch pending. For example,
   * (true, false) refreshes, while (true, true) and (false, false) skip.
   */
  static boolean shouldRefresh(boolean initialized, boolean inFlight) {
    return initialized && !inFlight;
  }

  public void refreshConfig() {
    if (!shouldRefresh(SdkManager.getInstance().isInitialized(), refreshing)) {
      return;
    }
    // Set before the fetch starts, so a second call arriving before the callback is rejected.
    refreshing = true;
    fetcher.fetchConfig(new ResultCallback<RemoteConfig>() {
      @Override
      public void onFailure(final int code, final String msg) {
        mainRunner.runOnMain(new Runnable() {
          @Override
          public void run() {
            refreshing = false;
            Log.w("XSDK", "config refresh failed. code:" + code + ";msg:" + msg);
          }

        });
      }

      @Override
      public void onSuccess(final RemoteConfig resp) {
        mainRunner.runOnMain(new Runnable() {
          @Override
          public void run() {
            // Clearing the flag and applying the config both happen on the main thread; after
            // that, a new refresh is allowed.
            refreshing = false;
            GlobalConfig.getInstance().setRemoteConfig(resp);
          }
        });
      }
    });
  }

  interface ThreadRunner {

    void runOnMain(Runnable runnable);
  }

  interface ConfigFetcher {

    void fetchConfig(ResultCallback<RemoteConfig> callback);
  }


  private static class MainThreadRunner implements ThreadRunner {

    @Override
    public void runOnMain(Runnable runnable) {
      // Runs the task inline when already on the main looper, so it completes before runOnMain
      // returns. Otherwise it posts the task to a main-looper Handler.
      Looper looper = Looper.myLooper();
      Looper mainLooper = Looper.getMainLooper();
      if (looper == mainLooper) {
        runnable.run();
      } else {
        new Handler(Looper.getMainLooper()).post(runnable);
      }
    }
  }

  private static class RemoteConfigFetcher implements ConfigFetcher {

    @Override
    public void fetchConfig(ResultCallback<RemoteConfig> callback) {
      DeviceConfigApi.fetchDeviceConfig(SdkManager.getInstance().getDeviceInfo(), callback);
    }
  }


}
