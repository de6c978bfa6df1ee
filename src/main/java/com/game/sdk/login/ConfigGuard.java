/*
 * Decides whether a page should proceed: only when a saved Bundle is present and the SDK is not
 * initialized. For example, (true, false) gives true, while (true, true) and (false, any) give
 * false.
 */
package com.game.sdk.login;

import android.os.Bundle;

/**
 * 功能描述: 配置保护器
 */
public final class ConfigGuard {

  public static boolean shouldShow(Bundle bundle) {
    boolean has = bundle != null;
    boolean initialized = SdkManager.getInstance().isInitialized();
    return shouldProceed(has, initialized);
  }

  public static boolean shouldProceed(boolean hasBundle, boolean initialized) {
    if (!hasBundle) {
      return false;
    }
    return !initialized;
  }
}
