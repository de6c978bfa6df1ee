/*
 * Restarts the game from outside the game process. onCreate reads the game pid from the intent and
 * kills it. A background thread then polls until the pid disappears or two seconds pass. Back on
 * the UI thread it starts the app's launcher activity, then finishes and kills its own process. A
 * pid equal to its own is rejected, since killing it would end the trampoline before the relaunch.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Restart trampoline: kills the game process, waits briefly for it to exit,
 * relaunches the app and then exits its own process.
 */
public final class EfzRestartTrampolineActivity extends Activity {
    private static final long EXIT_POLL_INTERVAL_MS = 50L;
    private static final long EXIT_WAIT_TIMEOUT_MS = 2000L;
    private static final String WAIT_THREAD_NAME = "EfzRestartTrampoline";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or a missing extra both give NO_PID.
        final int gamePid = getIntent() == null ? EfzProcessRestart.NO_PID
                : getIntent().getIntExtra(
                        EfzProcessRestart.EXTRA_GAME_PID, EfzProcessRestart.NO_PID);
        if (gamePid <= 0 || gamePid == android.os.Process.myPid()) {
            Log.e(EfzProcessRestart.LOG_TAG,
                    "重启跳板：没有有效的游戏进程号（" + gamePid + "），不拉起游戏");
            finishAndExit();
            return;
        }

        // killProcess only sends the signal, so the polling below waits for the process to vanish
        // before relaunching.
        android.os.Process.killProcess(gamePid);
        // Polling sleeps, so it runs off the UI thread; the launch and exit are posted back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitForExit(gamePid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchGame();
                        finishAndExit();
                    }
                });
            }
        }, WAIT_THREAD_NAME).start();
    }

    private void waitForExit(int gamePid) {
        // uptimeMillis does not follow wall-clock changes. With 50 ms sleeps, the loop makes about
        // 40 checks before launching anyway.
        final long deadline = SystemClock.uptimeMillis() + EXIT_WAIT_TIMEOUT_MS;
        while (isProcessRunning(gamePid)) {
            if (SystemClock.uptimeMillis() >= deadline) {
                Log.w(EfzProcessRestart.LOG_TAG,
                        "重启跳板：游戏进程 " + gamePid + " 在 "
                                + EXIT_WAIT_TIMEOUT_MS + " 毫秒内未退出，照样拉起");
                return;
            }
            SystemClock.sleep(EXIT_POLL_INTERVAL_MS);
        }
        Log.i(EfzProcessRestart.LOG_TAG, "重启跳板：游戏进程 " + gamePid + " 已退出");
    }

    /**
     * A null process list or a failed query counts as exited, so the wait ends rather than running
     * to the deadline.
     */
    private boolean isProcessRunning(int pid) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager == null
                    ? null
                    : manager.getRunningAppProcesses();
            if (processes == null) return false;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) return true;
            }
            return false;
        } catch (RuntimeException exception) {
            Log.w(EfzProcessRestart.LOG_TAG, "重启跳板：查运行中的进程失败，按已退出处理", exception);
            return false;
        }
    }

    private void launchGame() {
        try {
            // Uses the package's launcher intent, which is null when no launcher activity is
            // declared.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) {
                Log.e(EfzProcessRestart.LOG_TAG,
                        "重启跳板：包 " + getPackageName() + " 没有启动意图，未拉起游戏");
                return;
            }
            // NEW_TASK with CLEAR_TASK drops any activities left in the old task, so the game
            // starts at its root.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
            Log.i(EfzProcessRestart.LOG_TAG, "重启跳板：已拉起游戏（" + launch.getComponent() + "）");
        } catch (RuntimeException exception) {
            Log.e(EfzProcessRestart.LOG_TAG, "重启跳板：拉起游戏失败", exception);
        }
    }

    /**
     * Also used on the invalid-pid path, where nothing is launched before the process ends.
     */
    private void finishAndExit() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
