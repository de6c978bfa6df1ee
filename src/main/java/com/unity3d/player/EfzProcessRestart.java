/*
 * Starts EfzRestartTrampolineActivity with this process's pid as an extra; the trampoline, not
 * this class, kills this process and starts the app again.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the game by starting EfzRestartTrampolineActivity with this process id;
 * the trampoline kills this process and relaunches the app.
 */
public final class EfzProcessRestart {
    private EfzProcessRestart() {}

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Returns true once the start is requested, without waiting for or confirming the restart.
     */
    public static boolean restart(Activity activity) {
        if (activity == null) {
            Log.e(LOG_TAG, "重启未发起：没有当前界面");
            return false;
        }
        try {
            Intent intent = new Intent(activity, EfzRestartTrampolineActivity.class);
            intent.putExtra(EXTRA_GAME_PID, android.os.Process.myPid());
            activity.startActivity(intent);
            Log.i(LOG_TAG, "已拉起重启跳板界面，游戏进程号 " + android.os.Process.myPid());
            return true;
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "重启未发起：拉起跳板界面失败", exception);
            return false;
        }
    }

    static final String EXTRA_GAME_PID = "com.unity3d.player.EfzProcessRestart.GAME_PID";
    static final String LOG_TAG = "EfzProcessRestart";
    /**
     * Default when the extra is absent; the trampoline treats it as invalid.
     */
    static final int NO_PID = -1;
}
