/*
 * Implements Logger by writing each call straight to logcat through android.util.Log. It is the
 * local appender next to the remote SdkLogger; level filtering is already done by Log.
 */
package com.game.sdk.login;

import android.util.Log;

public class LocalLogger implements Logger {

    @Override
    public void flush() {
        // logcat needs no flushing.
    }

    @Override
    public void warn(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    @Override
    public void error(Throwable tr) {
        // Uses the same fixed tag as SdkLogger and the throwable's own message.
        Log.e("T1SDK", tr.getMessage(), tr);
    }

    @Override
    public void error(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
