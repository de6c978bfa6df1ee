/*
 * Stand-in for the TapTap SDK's entry point (not served by any registry here); only the members
 * this SDK calls. init keeps the options so that a later sign-in can answer for that client.
 */
package com.taptap.sdk.core;

import android.content.Context;

public class TapTapSdk {
    private static volatile TapTapSdkOptions options;

    public static void init(Context context, TapTapSdkOptions sdkOptions) {
        options = sdkOptions;
    }

    /**
     * The options of the last init, or null before it.
     */
    public static TapTapSdkOptions getOptions() {
        return options;
    }
}
