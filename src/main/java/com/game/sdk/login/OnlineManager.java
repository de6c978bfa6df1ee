/*
 * Reports a player's online session to a server. startGame opens a session through
 * SessionApi.start; a successful start stores the returned SessionInfo on the user and starts a
 * repeating timer that calls update, and stopGame cancels that timer and calls stop.
 * sessionGeneration is a generation counter: every start and stop increments it, each callback
 * carries the id it was issued under, and isStale drops any result whose id no longer matches, so late answers
 * from an old session cannot reopen or overwrite a newer one. Network results are moved to the
 * main thread through Scheduler.runOnMain before they touch state. The package-visible api and
 * scheduler fields can be replaced within the package.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 在线时长上报：开始游戏时上报会话，按配置的间隔定时更新，结束游戏时上报结束。
 * <p>
 * 开始上报失败时依次在 5、15、60 秒后重试，之后按上报间隔（无效时为 300 秒）重试。
 */
public class OnlineManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static OnlineManager instance;
    /**
     * 开始游戏上报失败后多少秒进行重试
     */
    private static final int[] RETRY_DELAYS = {5, 15, 60};

    private volatile
    UUser user;
    /**
     * The generation counter that isStale compares against.
     */
    private volatile int sessionGeneration = 0;
    /**
     * True only from a successful start until the next stopGame; stopGame skips the server stop
     * call while it is false.
     */
    private volatile boolean sessionActive = false;
    private volatile int retryCount = 0;
    private volatile Cancelable retryTimer;
    private volatile Cancelable onlineTimer;
    SessionApi api = new OnlineApiClient();
    Scheduler scheduler = new TimerScheduler();

    public static OnlineManager getInstance() {
        if (instance == null) {
            instance = new OnlineManager();
        }
        return instance;
    }

    private OnlineManager() {
    }

    private int getReportInterval() {
        // A non-positive configured value becomes 300 seconds: 0 gives 300, 120 gives 120.
        int intervalSeconds = GlobalConfig.getInstance().getOnlineReportIntervalSeconds();
        if (intervalSeconds <= 0) {
            return 5 * 60;
        }
        return intervalSeconds;
    }


    /**
     * 开始进行上报
     */
    private void startOnlineTimer() {
        // Periodic reporting is gated on GlobalConfig.isOnlineReportEnabled.
        if (!GlobalConfig.getInstance().isOnlineReportEnabled()) {
            Log.d("XSDK", "online report is closed");
            return;
        }
        int intervalSeconds = GlobalConfig.getInstance().getOnlineReportIntervalSeconds();
        // Unlike getReportInterval, a non-positive interval here turns the periodic report off
        // instead of falling back to 300 seconds.
        if (intervalSeconds > 0) {
            // Any earlier timer is stopped first so two repeating timers never run at once.
            stopLocalTimer();
            Log.d("XSDK", "begin start local online timer to check online time.");
            try {
                // Seconds become milliseconds; the first tick comes after one full interval and
                // later ticks keep the same period.
                startLocalTimer(intervalSeconds * 1000L);
            } catch (Exception e) {
                Log.e("XSDK", "start local online timer failed.", e);
            }
        } else {
            Log.d("XSDK", "online report interval is invalid." + intervalSeconds);
        }
    }

    /**
     * 按固定间隔周期性上报在线时长
     */
    private void startLocalTimer(long periodMillis) {
        // The task runs on the Timer's own background thread, not the main thread.
        onlineTimer = scheduler.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                reportPeriodically();
            }
        }, periodMillis);
    }

    private void stopLocalTimer() {
        Log.d("XSDK", "begin stop local online timer.");
        if (onlineTimer != null) {
            try {
                onlineTimer.cancel();
            } catch (Exception e) {
                Log.e("XSDK", "stop local online timer failed.", e);
            }
            onlineTimer = null;
        }
    }

    /**
     * 定时上报逻辑，
     */
    private void reportPeriodically() {
        // The volatile field is read once so the whole request uses one user even if startGame
        // swaps it meanwhile.
        final UUser currentUser = user;
        if (currentUser == null) {
            return;
        }
        final int currentGeneration = sessionGeneration;
        // Sends the session id from the last stored SessionInfo, or "" if there is none;
        // UploadCallback keeps the current generation so a reply that comes back after a restart is
        // dropped.
        api.update(currentUser.getUid(), currentUser.getToken(),
                currentUser.getOnlineInfo() == null ? "" : currentUser.getOnlineInfo().getSessionId(),
                new UploadCallback(this, currentUser, currentGeneration));

    }

    /**
     * Main-thread step for a successful update; the staleness check happens inside
     * onUpdateSucceeded.
     */
    static class UploadSuccessTask implements Runnable {
        final UploadCallback callback;
        final SessionInfo result;

        UploadSuccessTask(UploadCallback callback, SessionInfo result) {
            this.callback = callback;
            this.result = result;
        }

        @Override
        public void run() {
            callback.manager.onUpdateSucceeded(callback.user, result, callback.requestId);
        }
    }

    static class StartSuccessTask implements Runnable {
        final StartCallback callback;
        final SessionInfo result;

        StartSuccessTask(StartCallback callback, SessionInfo result) {
            this.callback = callback;
            this.result = result;
        }

        @Override
        public void run() {
            callback.manager.onStartSucceeded(callback.user, result, callback.requestId);
        }
    }

    static class StartFailureTask implements Runnable {
        final StartCallback callback;
        final int code;
        final String msg;

        StartFailureTask(StartCallback callback, int code, String msg) {
            this.callback = callback;
            this.code = code;
            this.msg = msg;
        }

        @Override
        public void run() {
            callback.manager.onStartFailed(code, msg, callback.requestId);
        }
    }

    static class UploadCallback implements ResultCallback<SessionInfo> {
        final OnlineManager manager;
        final UUser user;
        final int requestId;

        UploadCallback(OnlineManager manager, UUser user, int requestId) {
            this.manager = manager;
            this.user = user;
            this.requestId = requestId;
        }

        /**
         * An update failure is only logged; the timer keeps running, and the next tick sends a new
         * update.
         */
        @Override
        public void onFailure(int code, String msg) {
            Log.e("XSDK",
                    "online time timer upload failed."
                            + "code:" + code + ";msg:" + msg);
        }

        @Override
        public void onSuccess(SessionInfo result) {
            manager.scheduler.runOnMain(new UploadSuccessTask(this, result));
        }
    }

    public void startGame(Activity activity, UUser user) {
        // A null activity or user returns without changing any state or cancelling anything.
        if (activity == null || user == null) {
            return;
        }
        this.user = user;
        // A retry still pending from an earlier session is cancelled, and backoff restarts at 5
        // seconds.
        cancelRetry();
        retryCount = 0;
        // The counter is incremented before the request, so every callback already in flight turns
        // stale; the new value is the id this request carries.
        reportOnline(++sessionGeneration);
    }

    /**
     * 主动进行关闭逻辑
     */
    public void stopGame() {
        cancelRetry();
        retryCount = 0;
        // This increments even when no session is active, so a start still in flight or a retry
        // already scheduled is discarded when it returns or fires.
        sessionGeneration++;
        if (!sessionActive) {
            Log.d("XSDK", "OnlineManager stopGame ignored. online session is not established.");
            return;
        }
        sessionActive = false;
        if (user == null || TextUtils.isEmpty(user.getUid())) {
            return;
        }
        Log.d("XSDK", "OnlineManager stopGame.");
        stopLocalTimer();
        // The stop result is only logged and never retried.
        api.stop(user.getUid(), user.getToken(), user.getOnlineInfo() == null
                        ? "" : user.getOnlineInfo().getSessionId(),
                new ResultCallback<SessionInfo>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d("XSDK",
                                "stopGame failed."
                                        + "code:" + code + ";msg:" + msg);
                    }

                    @Override
                    public void onSuccess(SessionInfo value) {
                        Log.d("XSDK", "stopGame success.");
                    }
                });
    }

    /**
     * Called before every new retry and on start and stop, so at most one retry timer exists at a
     * time.
     */
    private void cancelRetry() {
        if (retryTimer == null) {
            return;
        }
        retryTimer.cancel();
        retryTimer = null;
    }

    private void reportOnline(final int requestId) {
        final UUser currentUser = user;
        if (currentUser == null) {
            return;
        }
        // start sends no session id; the server returns one in SessionInfo, and update and stop
        // use it later.
        api.start(currentUser.getUid(), currentUser.getToken(),
                new StartCallback(this, currentUser, requestId));
    }

    private void scheduleRetry(final int requestId) {
        // Example: the 1st, 2nd and 3rd failures wait 5, 15 and 60 seconds; the 4th and later wait
        // getReportInterval, which is 300 when the configured value is not positive.
        final int delay = retryCount < RETRY_DELAYS.length ? RETRY_DELAYS[retryCount] : getReportInterval();
        retryCount++;
        cancelRetry();
        Log.d("XSDK", "online session start will be retried in "
                + delay + "s.");
        retryTimer = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Staleness is checked again when the timer fires, because stopGame or startGame
                // may have run during the delay; the same requestId is reused so a later success
                // still counts for this session.
                if (isStale(requestId)) {
                    return;
                }
                reportOnline(requestId);
            }
        }, delay * 1000L);
    }

    private void onStartFailed(int code, String msg, int requestId) {
        if (isStale(requestId)) {
            Log.d("XSDK", "startGame failed but the session is already over. just ignored.");
            return;
        }
        Log.e("XSDK", "startGame failed."
                + "code:" + code + ";msg:" + msg);
        scheduleRetry(requestId);
    }

    private void onStartSucceeded(UUser currentUser, SessionInfo result, int requestId) {
        if (isStale(requestId)) {
            Log.d("XSDK", "startGame succeeded but the session is already over. just ignored.");
            return;
        }
        // update and stop read their session id from this stored SessionInfo.
        currentUser.setOnlineInfo(result);
        sessionActive = true;
        // Reset so that a failure in a later session starts backoff at 5 seconds again.
        retryCount = 0;
        startOnlineTimer();
    }

    final void onUpdateSucceeded(UUser currentUser, SessionInfo result, int requestId) {
        if (isStale(requestId)) {
            Log.d("XSDK", "online update succeeded but the session is already over. just ignored.");
            return;
        }
        currentUser.setOnlineInfo(result);
    }

    private boolean isStale(int requestId) {
        return requestId != sessionGeneration;
    }

    interface SessionApi {
        void start(String uid, String token, ResultCallback<SessionInfo> callback);

        void update(String uid, String token, String sessionId, ResultCallback<SessionInfo> callback);

        void stop(String uid, String token, String sessionId, ResultCallback<SessionInfo> callback);
    }

    private static class OnlineApiClient implements SessionApi {
        @Override
        public void start(String uid, String token, ResultCallback<SessionInfo> callback) {
            OnlineStatusApi.startGame(uid, token, callback);
        }

        @Override
        public void update(String uid, String token, String sessionId, ResultCallback<SessionInfo> callback) {
            OnlineStatusApi.updateTime(uid, token, sessionId, callback);
        }

        @Override
        public void stop(String uid, String token, String sessionId, ResultCallback<SessionInfo> callback) {
            OnlineStatusApi.stopGame(uid, token, sessionId, callback);
        }
    }

    /**
     * Timing layer for OnlineManager: a one-shot delay, a repeating fixed-delay task, and a hop to
     * the main thread.
     */
    interface Scheduler {
        Cancelable schedule(Runnable task, long delayMillis);

        Cancelable scheduleRepeating(Runnable task, long delayMillis);

        void runOnMain(Runnable task);
    }

    interface Cancelable {
        void cancel();
    }

    private static class TimerScheduler implements Scheduler {
        @Override
        public Cancelable schedule(Runnable task, long delayMillis) {
            // Each call creates its own daemon Timer thread, and cancelling the returned handle
            // ends that thread.
            Timer timer = new Timer(true);
            timer.schedule(createTask(task), delayMillis);
            return new TimerHandle(timer);
        }

        @Override
        public Cancelable scheduleRepeating(Runnable task, long delayMillis) {
            Timer timer = new Timer(true);
            // Timer.schedule with a period uses fixed delay: each run is timed from the actual
            // start of the previous one, so late runs push back later ones.
            timer.schedule(createTask(task), delayMillis, delayMillis);
            return new TimerHandle(timer);
        }

        @Override
        public void runOnMain(Runnable task) {
            // Already on the main thread, the task runs inline, so state changes happen before
            // runOnMain returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
                return;
            }
            new Handler(Looper.getMainLooper()).post(task);
        }

        private static TimerTask createTask(final Runnable task) {
            return new TimerTask() {
                @Override
                public void run() {
                    // Catching here keeps the Timer thread alive; an uncaught exception would end
                    // the Timer and cancel all later runs.
                    try {
                        task.run();
                    } catch (Exception e) {
                        Log.e("XSDK", "online scheduled task failed.", e);
                    }
                }
            };
        }
    }

    private static class TimerHandle implements Cancelable {
        private final Timer timer;

        TimerHandle(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void cancel() {
            try {
                // cancel drops pending tasks and lets a task that is already running finish.
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
                Log.e("XSDK", "cancel online timer failed.", e);
            }
        }
    }

    static class StartCallback implements ResultCallback<SessionInfo> {
        final OnlineManager manager;
        final UUser user;
        final int requestId;

        StartCallback(OnlineManager manager, UUser user, int requestId) {
            this.manager = manager;
            this.user = user;
            this.requestId = requestId;
        }

        @Override
        public void onFailure(int code, String msg) {
            // The failure is moved to the main thread so that the staleness check and retry
            // scheduling always run there.
            manager.scheduler.runOnMain(new StartFailureTask(this, code, msg));
        }

        @Override
        public void onSuccess(SessionInfo result) {
            manager.scheduler.runOnMain(new StartSuccessTask(this, result));
        }
    }
}
