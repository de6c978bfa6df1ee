/*
 * Shows a connecting or failed overlay in place of a WebView and drives retries from main-frame
 * load events. A load request that retryState accepts shows the connecting view after 500 ms. A
 * failure shows the failed view with a retry button and subscribes to network events. A click,
 * regained network or the app becoming active runs the IRetryAction under a 15 second timeout that
 * falls back to the failed view. A commit or success resets the state, hides the overlay and shows
 * the WebView again.
 */
package com.game.sdk.common.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.network.INetworkEventListener;
import com.game.sdk.common.network.NetworkObserver;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.RetryStateMachine;

public class WebLoadFailurePanel implements IMainFrameLoadListener, INetworkEventListener {

    public interface IRetryAction {
        void onRetry();
    }

    private static final long RETRY_TIMEOUT_MS = 15_000L;

    private final WebView webView;
    private final IRetryAction retryAction;
    /**
     * Its numeric states gate the flow: showConnectingPanel acts only in state 1, isRetrying
     * reports states 2 and 3, and the retry timeout is armed only in state 3.
     */
    private final RetryStateMachine retryState = new RetryStateMachine();
    /**
     * Bound to the main looper, so both runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View panelView;
    private Button retryButton;
    private TextView tipView;
    private final Runnable connectingRunnable = new Runnable() {
        @Override
        public void run() {
            showConnectingPanel();
        }
    };
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onRetryTimeout();
        }
    };

    public WebLoadFailurePanel(WebView webView, IRetryAction retryAction) {
        this.webView = webView;
        this.retryAction = retryAction;
    }

    private void autoRetryOn(String reason) {
        // onRetryClicked uses retryButton, so this path needs the panel to have been inflated.
        boolean panelVisible = panelView != null && panelView.isShown();
        if (!retryState.isReadyState(panelVisible)) {
            return;
        }
        Log.d("XSDK", "web load failure panel. auto retry on " + reason + ".");
        onRetryClicked();
    }

    private static ViewGroup.LayoutParams copyLayoutParams(ViewGroup parent, ViewGroup.LayoutParams source) {
        // Gives the panel the WebView's slot. Under a LinearLayout the full params, including
        // weight and margins, are copied; otherwise only width and height are kept, with
        // MATCH_PARENT when the WebView has none.
        if (parent instanceof LinearLayout && source instanceof LinearLayout.LayoutParams) {
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source);
        }
        int width = source == null ? ViewGroup.LayoutParams.MATCH_PARENT : source.width;
        int height = source == null ? ViewGroup.LayoutParams.MATCH_PARENT : source.height;
        return new ViewGroup.LayoutParams(width, height);
    }

    private boolean ensurePanelInflated() {
        // Inflates once and adds the panel hidden beside the WebView. It returns false while the
        // WebView has no ViewGroup parent, and a later call tries again.
        if (panelView != null) {
            return true;
        }
        ViewGroup parent = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
        if (parent == null) {
            Log.w("XSDK", "web load failure panel skipped. webview has no parent yet.");
            return false;
        }

        Context context = parent.getContext();
        panelView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceID(context, "R.layout.ug_web_load_failure_view"), parent, false);
        tipView = (TextView) ResourceUtils.findView(panelView, "R.id.ug_web_load_failure_tip");
        retryButton = (Button) ResourceUtils.findView(panelView, "R.id.ug_web_load_failure_retry");
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });

        ViewGroup.LayoutParams layoutParams = copyLayoutParams(parent, webView.getLayoutParams());
        parent.addView(panelView, layoutParams);
        panelView.setVisibility(View.GONE);
        return true;
    }

    private void hidePanel() {
        // Pending callbacks and the network subscription are dropped first; the WebView is shown
        // again even if the panel was never inflated.
        handler.removeCallbacks(connectingRunnable);
        handler.removeCallbacks(timeoutRunnable);
        NetworkObserver.unsubscribe(this);
        webView.setVisibility(View.VISIBLE);
        if (panelView == null) {
            return;
        }
        restoreFailedState();
        panelView.setVisibility(View.GONE);
    }

    public boolean isRetrying() {
        int state = retryState.getState();
        return state == 2 || state == 3;
    }

    @Override
    public void onAppBecameActive() {
        autoRetryOn("app became active");
    }

    public void onHostClosed() {
        // Drops only pending callbacks and the network subscription and leaves the views
        // untouched, so nothing posted runs after the host is gone.
        handler.removeCallbacks(connectingRunnable);
        handler.removeCallbacks(timeoutRunnable);
        NetworkObserver.unsubscribe(this);
    }

    @Override
    public void onMainFrameLoadCommitted() {
        retryState.reset();
        hidePanel();
    }

    @Override
    public void onMainFrameLoadFailed() {
        retryState.markReady();
        showFailedPanel();
    }

    @Override
    public void onMainFrameLoadRequested() {
        if (!retryState.tryStart()) {
            return;
        }
        handler.removeCallbacks(connectingRunnable);
        // A load that commits or fails within 500 ms cancels this runnable, so the connecting view
        // never flashes; a repeated request replaces the pending runnable instead of adding a
        // second one.
        handler.postDelayed(connectingRunnable, 500L);
    }

    @Override
    public void onMainFrameLoadSucceeded() {
        onMainFrameLoadCommitted();
    }

    @Override
    public void onNetworkBecameAvailable() {
        autoRetryOn("network became available");
    }

    private void onRetryClicked() {
        retryState.markRetrying();
        retryButton.setEnabled(false);
        retryButton.setText(ResourceUtils.getString(retryButton.getContext(), "R.string.ug_web_load_retrying"));
        Log.d("XSDK", "web load failure panel. retry clicked.");
        if (retryAction != null) {
            retryAction.onRetry();
        }
        // The state is read after retryAction has run, so the timeout is armed only if the state
        // is 3 at that point.
        if (retryState.getState() == 3) {
            handler.postDelayed(timeoutRunnable, RETRY_TIMEOUT_MS);
        }
    }

    private void onRetryTimeout() {
        if (!retryState.tryResume()) {
            return;
        }
        Log.w("XSDK", "web load failure panel. retry timed out.");
        showFailedPanel();
    }

    private void restoreFailedState() {
        if (retryButton == null || tipView == null) {
            return;
        }
        retryButton.setEnabled(true);
        retryButton.setText(ResourceUtils.getString(retryButton.getContext(), "R.string.ug_web_load_retry"));
        tipView.setText(ResourceUtils.getString(tipView.getContext(), "R.string.ug_web_load_failed_tip"));
    }

    private void showConnectingPanel() {
        // Rechecks state 1 because the load may have resolved during the 500 ms delay; the retry
        // button stays hidden while connecting.
        if (retryState.getState() != 1) {
            return;
        }
        if (!ensurePanelInflated()) {
            return;
        }
        tipView.setText(ResourceUtils.getString(tipView.getContext(), "R.string.ug_web_load_connecting"));
        retryButton.setVisibility(View.GONE);
        panelView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void showFailedPanel() {
        if (!ensurePanelInflated()) {
            return;
        }
        // Cancelling here keeps a late connecting view or timeout from covering the failed view.
        handler.removeCallbacks(connectingRunnable);
        handler.removeCallbacks(timeoutRunnable);
        restoreFailedState();
        retryButton.setVisibility(View.VISIBLE);
        panelView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // From here on, network and app-activity events reach autoRetryOn until hidePanel or
        // onHostClosed unsubscribes.
        NetworkObserver.subscribe(panelView.getContext(), this);
    }
}
