/*
 * Tells whether a page was restored from a saved Bundle into a process where the SDK is not
 * initialized, so it should finish at once. For example, (true, false) gives true, while
 * (true, true) and (false, any) give false.
 */
package com.game.sdk.login;

import android.os.Bundle;

/**
 * 功能描述: 恢复保护器
 */
public final class RestoreGuard {

  public static boolean isRestoredWithoutSdk(Bundle bundle) {
    boolean has = bundle != null;
    boolean initialized = SdkManager.getInstance().isInitialized();
    return isRestoredWithoutSdk(has, initialized);
  }

  public static boolean isRestoredWithoutSdk(boolean hasBundle, boolean initialized) {
    if (!hasBundle) {
      return false;
    }
    return !initialized;
  }
}
