/*
 * Implements Logger by turning each call into a LogInfo record and queuing it on a RemoteLogger
 * built from the given url and interval. Every method picks a level string and writes nothing
 * itself. The throwable variants pass the exception along, and the short d/e/i/w variants leave it
 * out.
 */
package com.game.sdk.login;

public class SdkLogger implements Logger {

    private RemoteLogger delegate;

    public SdkLogger(String url, int intervalMs) {
        delegate = new RemoteLogger(url, intervalMs);
    }

    @Override
    public void flush() {
        // flush only forwards to the delegate's stop.
        delegate.stop();
    }

    /************************* warn *******************************************/

    @Override
    public void warn(String tag, String message, Throwable tr) {
        delegate.enqueue(new LogInfo("WARNING", tag, message, tr));
    }

    /************************* error **********************************************/

    @Override
    public void error(Throwable tr) {
        // Uses a fixed tag and the throwable's own message, so tr must be non-null, although the
        // message itself may be null.
        delegate.enqueue(new LogInfo("ERROR", "T1SDK", tr.getMessage(), tr));
    }

    @Override
    public void error(String tag, String message, Throwable tr) {
        delegate.enqueue(new LogInfo("ERROR", tag, message, tr));
    }

    /************************* debug **********************************************/

    @Override
    public void d(String tag, String message) {
        delegate.enqueue(new LogInfo("DEBUG", tag, message));
    }

    @Override
    public void e(String tag, String message) {
        delegate.enqueue(new LogInfo("ERROR", tag, message));
    }

    @Override
    public void i(String tag, String message) {
        delegate.enqueue(new LogInfo("INFO", tag, message));
    }

    @Override
    public void w(String tag, String message) {
        // Logs at the same WARNING level as warn, but without a throwable.
        delegate.enqueue(new LogInfo("WARNING", tag, message));
    }
}
