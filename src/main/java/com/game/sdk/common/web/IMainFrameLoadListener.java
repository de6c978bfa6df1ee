/*
 * Callbacks for the stages of a top-level page load: requested, committed, succeeded and failed.
 */
package com.game.sdk.common.web;

public interface IMainFrameLoadListener {
    void onMainFrameLoadCommitted();

    void onMainFrameLoadFailed();

    void onMainFrameLoadRequested();

    void onMainFrameLoadSucceeded();
}
