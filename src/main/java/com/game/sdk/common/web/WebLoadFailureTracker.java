/*
 * Holds one latched flag for whether the current main-frame load failed, cleared on each new
 * request. Also holds static rules for what counts: main-frame errors only, and HTTP status 400
 * and above.
 */
package com.game.sdk.common.web;

public class WebLoadFailureTracker {

    private boolean failed;

    public static boolean isHttpErrorStatus(int statusCode) {
        return statusCode >= 400;
    }

    public static boolean shouldReport(boolean forMainFrame) {
        return forMainFrame;
    }

    public boolean isFailed() {
        return failed;
    }

    public void onLoadRequested() {
        failed = false;
    }

    public void onMainFrameFailed() {
        failed = true;
    }

    public boolean shouldTreatFinishAsSuccess() {
        return !failed;
    }
}
