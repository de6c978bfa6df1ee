/*
 * Example: (29, true, -3) returns 0 after clamping, (29, true, 7) returns 7, and (27, true, 7)
 * returns 0.
 */
package com.game.sdk.login;

import android.os.Build;

/**
 * SDK 版本不低于 28 且有刘海时返回非负的 inset，否则返回 0。
 */
public final class SdkVersionHelper {
    public static int valueIfAtLeast28(int sdkVersion, boolean hasCutout, int inset) {
        if (sdkVersion >= Build.VERSION_CODES.P && hasCutout) {
            return Math.max(0, inset);
        }
        return 0;
    }
}
