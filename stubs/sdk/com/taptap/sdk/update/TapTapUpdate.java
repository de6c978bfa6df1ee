/*
 * Stand-in for the TapTap SDK's in-app update (not served by any registry here); only the members
 * this SDK calls. There is no TapTap store here to update from, so the update never starts and
 * the caller hears a cancel, later, on the main thread, as when the user backs out of the store.
 */
package com.taptap.sdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapTapUpdate {

    public static void updateGame(Activity activity, final TapTapUpdateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }
}
