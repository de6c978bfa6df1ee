/*
 * Stand-in for the TapTap SDK's in-app update callback (not served by any registry here); only
 * the members this SDK calls.
 */
package com.taptap.sdk.update;

public interface TapTapUpdateCallback {
    void onCancel();
}
