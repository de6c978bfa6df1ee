/*
 * Tracks the first-run consent steps as a single FlowState and turns events into listener calls.
 * The events are the prefetch start, the consent tap, network recovery, a fetch result, a timed
 * retry and abort. There is no locking; the owner runs each fetch and reports it back through
 * onFetchSucceeded or onFetchFailed. requestSequence rises whenever a newer fetch or the end of
 * the flow supersedes scheduled retries, and retryIfCurrent compares against it. onAgreementsReady
 * fires at most once, on entering DONE.
 */
package com.xxx.sdk.privacy.agreement;

import java.util.Map;

/**
 * 首启同意流程的状态机：后台预拉协议、点同意后校验、等网络与自动重试。
 */
public final class ConsentFlow {

    /** 等待的原因：等网络 vs 服务端重试。 */
    public enum RetryReason {
        WAIT_NETWORK,
        SERVER_RETRY,
    }

    public enum FlowState {
        /** 尚未开始 */
        IDLE,
        /** 后台预拉中 */
        PREFETCHING,
        /** 预拉失败，同意或网络恢复后再拉 */
        PREFETCH_FAILED,
        /** 预拉成功，等待同意 */
        FETCHED,
        /** 已点同意，拉取校验中 */
        VERIFYING,
        /** 联网问题，等网络恢复或 10s 后重试 */
        WAITING_NETWORK,
        /** 服务端问题，递增间隔自动重试 */
        SERVER_RETRY,
        /** 流程结束 */
        DONE,
    }

    /** 流程的副作用回调。 */
    public interface FlowListener {
        /** 触发后台拉取。 */
        void onFetchRequested();

        /** delaySeconds 秒后调用 retryIfCurrent(requestToken)。 */
        void scheduleRetry(int requestToken, int delaySeconds);

        /** 进入等待态：切换提示。 */
        void onWaitStateChanged(RetryReason reason);

        /** 两份协议 hash 都已拿到。 */
        void onAgreementsReady(Map<String, String> hashes);

        /** 流程中止，取消订阅网络事件。 */
        void stopNetworkWatch();
    }

    private final FlowListener callbacks;

    /**
     * Moves IDLE to PREFETCHING, then to FETCHED or PREFETCH_FAILED before consent, then through
     * VERIFYING and the two wait states after it. It ends in DONE, which no method leaves.
     */
    private FlowState state = FlowState.IDLE;

    /** 流程推进时递增；过期的重试凭它识别。 */
    private int requestSequence;

    /** 服务端问题自动重试的已用次数。 */
    private int retryCount;

    /** 拉取途中网络恢复，结束后需要再拉一次。 */
    private boolean pendingRecheck;

    /** 预拉结果。 */
    private Map<String, String> cachedAgreements;

    public ConsentFlow(FlowListener callbacks) {
        this.callbacks = callbacks;
    }

    /** 起手：开始后台预拉。 */
    public void startPrefetch() {
        // Only the first call starts a fetch; later calls in any state are ignored.
        if (state != FlowState.IDLE) {
            return;
        }

        state = FlowState.PREFETCHING;
        callbacks.onFetchRequested();
    }

    /** 用户点了同意。 */
    public void proceedAfterConsent() {
        switch (state) {
            case PREFETCH_FAILED:
                // 预拉失败：重新拉取并校验。
                retryCount = 0;
                state = FlowState.VERIFYING;
                callbacks.onFetchRequested();
                break;

            case FETCHED:
                // 预拉已成功：直接用缓存结果。
                retryCount = 0;
                // Consent after a successful prefetch completes synchronously: onAgreementsReady
                // runs inside this call, before it returns.
                completeWith(cachedAgreements);
                break;

            case PREFETCHING:
                // 预拉还在进行：它的结果直接用于校验。
                retryCount = 0;
                // No new fetch is requested. The fetch in flight now counts as verification, so
                // its failure enters the retry logic instead of PREFETCH_FAILED.
                state = FlowState.VERIFYING;
                break;

            // Taps in VERIFYING, in the wait states, in IDLE or in DONE change nothing.
            default:
                break;
        }
    }

    /** 网络恢复或应用回到前台。 */
    public void onNetworkAvailable() {
        switch (state) {
            case PREFETCHING:
            case VERIFYING:
                // A fetch is already running. Remembering the recovery means a failure triggers
                // one immediate refetch instead of a wait.
                pendingRecheck = true;
                break;

            case PREFETCH_FAILED:
                state = FlowState.PREFETCHING;
                callbacks.onFetchRequested();
                break;

            case WAITING_NETWORK:
            case SERVER_RETRY:
                // Bumping the sequence invalidates the retry already scheduled for the wait.
                // Example: a failure scheduled token 3; recovery makes the sequence 4 and fetches
                // now, so the timer's retryIfCurrent(3) is ignored.
                requestSequence++;
                state = FlowState.VERIFYING;
                callbacks.onFetchRequested();
                break;

            default:
                break;
        }
    }

    /**
     * 页面销毁：结束流程，不写记录。
     */
    public void abort() {
        if (state == FlowState.DONE) {
            return;
        }

        // Invalidates any scheduled retry; together with DONE it makes later fetch results no-ops,
        // and no consent is reported.
        requestSequence++;
        state = FlowState.DONE;
        callbacks.stopNetworkWatch();
    }

    /** 到点的重试；token 已过期则忽略。 */
    public void retryIfCurrent(int token) {
        if (token != requestSequence) {
            return;
        }

        // A current token in any other state is ignored, so a timer never starts a second fetch
        // while one is running.
        if (state == FlowState.WAITING_NETWORK || state == FlowState.SERVER_RETRY) {
            state = FlowState.VERIFYING;
            callbacks.onFetchRequested();
        }
    }

    public void onFetchSucceeded(Map<String, String> hashes) {
        if (state == FlowState.PREFETCHING) {
            // The prefetch result is kept until consent. A recovery flag set during the prefetch
            // is cleared because the fetch succeeded.
            cachedAgreements = hashes;
            pendingRecheck = false;
            state = FlowState.FETCHED;
        } else if (state == FlowState.VERIFYING) {
            retryCount = 0;

            // 拉取途中的网络恢复已被这次成功覆盖
            pendingRecheck = false;
            completeWith(hashes);
        }
    }

    public void onFetchFailed(ErrorClassifier.ErrorCategory category) {
        if (state == FlowState.PREFETCHING) {
            // The network came back while the prefetch ran, so it refetches immediately and stays
            // in PREFETCHING.
            if (pendingRecheck) {
                pendingRecheck = false;
                callbacks.onFetchRequested();
            } else {
                state = FlowState.PREFETCH_FAILED;
            }
            return;
        }

        if (state != FlowState.VERIFYING) {
            return;
        }

        int delay;
        // Anything but CONNECTION, including a null category, counts as a server error.
        boolean serverError = category != ErrorClassifier.ErrorCategory.CONNECTION;

        // A recovery seen during this fetch refetches at once, with no timer and no state change.
        // The dialog still shows the reason, and a server error still counts toward retryCount, so
        // the next backoff is longer.
        if (pendingRecheck) {
            callbacks.onWaitStateChanged(serverError ? RetryReason.SERVER_RETRY : RetryReason.WAIT_NETWORK);

            if (serverError) {
                retryCount++;
            }

            pendingRecheck = false;
            callbacks.onFetchRequested();
        } else if (serverError) {
            // The delay is taken from the count before incrementing: the first server failure uses
            // getRetryDelay(0), the second getRetryDelay(1).
            delay = PrivacyDialogPolicy.getRetryDelay(retryCount);
            retryCount++;
            state = FlowState.SERVER_RETRY;
            callbacks.onWaitStateChanged(RetryReason.SERVER_RETRY);
            // The current sequence is the token, so any newer fetch or the end of the flow makes
            // this retry stale.
            callbacks.scheduleRetry(requestSequence, delay);
        } else {
            // 联网问题：等网络事件，兜底 10s 后重试。
            state = FlowState.WAITING_NETWORK;
            callbacks.onWaitStateChanged(RetryReason.WAIT_NETWORK);
            callbacks.scheduleRetry(requestSequence, 10);
        }
    }

    /** 结束流程并发布结果。 */
    private void completeWith(Map<String, String> hashes) {
        // Bumping the sequence here stops a pending retry from starting a fetch after the result
        // is published.
        requestSequence++;
        state = FlowState.DONE;

        callbacks.onAgreementsReady(hashes);
    }
}
