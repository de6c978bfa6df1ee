/*
 * Hooks the host Application's lifecycle so that SDK setup runs only in the app's main process.
 * onAttachBaseContext stores the Application, starts logging, loads GlobalConfig's local settings
 * and configures TaskDispatcher. onCreate then starts the OAID and activity tracking helpers, and
 * onTerminate flushes logs and shuts the dispatcher down. Other processes skip every step, so
 * getCurrApplication stays null there.
 */
package com.game.sdk.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.game.sdk.common.log.Log;
import com.game.sdk.login.ActivityTracker;
import com.game.sdk.login.OaidManager;
import com.game.sdk.login.TaskDispatcher;

import java.util.Iterator;

public class UGApplicationWrapper {

    /**
     * Set only in onAttachBaseContext of the main process; GlobalConfig.initSubChannel reads it
     * through getCurrApplication.
     */
    private static Application application;

    public UGApplicationWrapper() {
    }

    private static String getProcessName(Context context) {
        // From API 28 the name comes straight from Application. Older versions scan running
        // processes for the entry whose pid matches this one; an empty string means no match was
        // found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            int pid = Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                return "";
            }

            String processName = "";
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }

            return processName;
        }
    }

    private static boolean isMainProcess(Context context) {
        try {
            String processName = getProcessName(context);
            // An unknown name counts as the main process, so setup still runs instead of being
            // skipped.
            if (processName == null || processName.length() == 0) {
                return true;
            }

            String packageName = context.getPackageName();
            // The main process takes the package name by default, so a secondary process with a
            // different name returns false.
            return packageName.equals(processName);
        } catch (Exception e) {
            Log.e("XSDK", "isMainProcess failed. current process name not resolved.", e);
            // Any exception while resolving the name also counts as the main process.
            return true;
        }
    }

    public static Application getCurrApplication() {
        return application;
    }

    public static void onAttachBaseContext(Application app, Context baseContext) {
        if (isMainProcess(baseContext)) {
            // Stored before loadLocalConfigs, because its channel lookup reads getCurrApplication.
            // Log.init must also run before the first Log.d.
            application = app;
            Log.init(baseContext);
            Log.d("XSDK", "begin to load loal params.");

            GlobalConfig.getInstance().loadLocalConfigs(baseContext);

            TaskDispatcher.getInstance().configure(true);
        }

    }

    public static void onCreate(Application app) {
        if (isMainProcess(app)) {
            OaidManager.initOaid(app);
            ActivityTracker.registerApp(app);
        }
    }

    public static void onTerminate(Application app) {
        if (isMainProcess(app)) {
            Log.flush();
            TaskDispatcher.getInstance().shutdown();
        }
    }
}
