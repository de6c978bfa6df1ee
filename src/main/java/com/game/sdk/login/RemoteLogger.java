/*
 * Batches log entries and uploads them on a schedule. On first use, enqueue starts a daemon Timer
 * and then appends to a synchronized list. Each interval, the timer task drains that list, joins
 * the kept entries into a JSON array and sends it as the "log" parameter through TaskDispatcher,
 * with no status listener. Any failure in a run cancels the timer and clears the scheduled flag,
 * so the next enqueue starts a new one.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteLogger {
    private Timer timer;
    private boolean scheduled = false;
    private String url;
    private int intervalMs = 1000;
    private final List<LogInfo> pendingLogs = Collections.synchronizedList(new ArrayList<LogInfo>());

    class LogUploadTask extends TimerTask {
        LogUploadTask() {
        }

        @Override
        public void run() {
            try {
                // Draining copies and clears the list under its lock in one step, so entries added
                // during an upload wait for the next run.
                List<LogInfo> pending = RemoteLogger.this.drainPending();
                if (pending.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (LogInfo entry : pending) {
                        String json = entry.toJson();
                        // Entries whose JSON contains either of the two fixed marker strings are
                        // left out of the batch.
                        if (!json.contains("post params:log=") && !json.contains("203.0.113.10")) {
                            sb.append(entry.toJson());
                            sb.append(",");
                        }
                    }
                    // drop the trailing separator, if any entry was appended
                    if (sb.charAt(sb.length() - 1) == ',') {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    // If every entry was left out, the payload is "[]" and is still sent. Two kept
                    // entries A and B give "[A,B]".
                    sb.append("]");
                    Map<String, String> params = new HashMap<>();
                    params.put("log", sb.toString());
                    TaskDispatcher.getInstance().send(RemoteLogger.this.url, params, null);
                }
            } catch (Exception e) {
                Log.e("XSDK", "remote log post failed.", e);
                RemoteLogger.this.stop();
            }
        }
    }

    public RemoteLogger() {
    }

    public List<LogInfo> drainPending() {
        ArrayList<LogInfo> drained;
        synchronized (this.pendingLogs) {
            drained = new ArrayList<>(this.pendingLogs);
            this.pendingLogs.clear();
        }
        return drained;
    }

    public void enqueue(LogInfo logInfo) {
        start();
        synchronized (this.pendingLogs) {
            this.pendingLogs.add(logInfo);
        }
    }

    /**
     * Sends one entry at once to the given URL, bypassing the queue and the timer.
     */
    public void postSingle(String postUrl, LogInfo logInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("log", logInfo.toJson());
        TaskDispatcher.getInstance().send(postUrl, params, null);
    }

    public void start() {
        if (!this.scheduled) {
            this.scheduled = true;
            LogUploadTask logUploadTask = new LogUploadTask();
            Timer newTimer = new Timer(true);
            this.timer = newTimer;
            // The first run comes after 100 ms, then one every intervalMs: 1000 by default, or the
            // value given to the constructor.
            newTimer.scheduleAtFixedRate(logUploadTask, 100, this.intervalMs);
        }
    }

    public void stop() {
        Timer currentTimer = this.timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        this.scheduled = false;
    }

    public RemoteLogger(String url, int intervalMs) {
        this.url = url;
        this.intervalMs = intervalMs;
    }
}
