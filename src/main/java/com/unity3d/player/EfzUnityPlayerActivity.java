/*
 * Chooses the graphics arguments Unity starts with and exposes that choice to callers. The first
 * updateUnityCommandLineArguments call builds one static EfzGraphicsApiPreference from a
 * SharedPreferences record store and the capability codes probed at that moment. Every call then
 * hands the command line to it. The public efz methods read or change that shared instance; before
 * it exists they return fixed defaults, with STARTUP_PENDING as the error.
 */
package com.unity3d.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import com.ralriren.xsdk.unity.XsdkUnityPlayerActivity;

public class EfzUnityPlayerActivity extends XsdkUnityPlayerActivity {
    /**
     * Static, so it is built only once per process, even across recreated activities.
     */
    private static EfzGraphicsApiPreference startup;

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        if (startup == null) {
            final SharedPreferences preferences =
                    getSharedPreferences("efz_graphics_api", Context.MODE_PRIVATE);
            // Probed once here. The lambda below captures these values, so later queries never
            // re-probe. GLES3 maps to openGl and any other value to vulkan.
            final int openGl = capability(EfzGraphicsApiPreference.GLES3);
            final int vulkan = capability(EfzGraphicsApiPreference.VULKAN);
            startup = new EfzGraphicsApiPreference(
                    new EfzGraphicsApiPreference.Store() {
                        @Override
                        public String load() {
                            return preferences.getString("record", null);
                        }

                        @Override
                        public boolean save(String record) {
                            // Read before writing so that a failed commit can be undone.
                            String previous = load();
                            if (preferences.edit().putString("record", record).commit()) {
                                return true;
                            }
                            // Commit failed: restore the previously stored record.
                            SharedPreferences.Editor rollback = preferences.edit();
                            // A missing earlier record is restored by removing the key rather than
                            // storing null. False is returned whatever the rollback does.
                            if (previous == null) {
                                rollback.remove("record");
                            } else {
                                rollback.putString("record", previous);
                            }
                            rollback.commit();
                            return false;
                        }
                    },
                    api -> api == EfzGraphicsApiPreference.GLES3 ? openGl : vulkan);
        }
        return startup.commandLine(cmdLine);
    }

    public int efzGraphicsApiPreference() {
        return startup == null ? -1 : startup.preference();
    }

    public int efzGraphicsApiError() {
        return startup == null ? EfzGraphicsApiPreference.STARTUP_PENDING : startup.error();
    }

    public int efzGraphicsApiProtocol() {
        return 1;
    }

    public int efzGraphicsApiRecoveryReason() {
        return startup == null ? 0 : startup.recoveryReason();
    }

    public long efzGraphicsApiStartupAttempt() {
        return startup == null ? 0L : startup.startupAttempt();
    }

    public int efzSelectGraphicsApi(int preference, int fallback) {
        if (startup == null) {
            return EfzGraphicsApiPreference.STARTUP_PENDING;
        }
        // fallback must pass the same isApi test as preference. Failing either returns
        // INVALID_REQUEST without touching stored state.
        if (!EfzGraphicsApiPreference.isApi(preference)
                || !EfzGraphicsApiPreference.isApi(fallback)) {
            return EfzGraphicsApiPreference.INVALID_REQUEST;
        }
        return startup.select(preference, fallback);
    }

    public int efzConfirmGraphicsApiStartup(long attempt, int api) {
        return startup == null
                ? EfzGraphicsApiPreference.STARTUP_PENDING
                : startup.confirm(attempt, api);
    }

    private int capability(int api) {
        try {
            // For VULKAN, the result is OK on API 24 or later when either Vulkan feature is
            // reported, otherwise UNSUPPORTED.
            if (api == EfzGraphicsApiPreference.VULKAN) {
                boolean vulkan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && (getPackageManager().hasSystemFeature("android.hardware.vulkan.version")
                        || getPackageManager().hasSystemFeature("android.hardware.vulkan.level"));
                return vulkan ? EfzGraphicsApiPreference.OK : EfzGraphicsApiPreference.UNSUPPORTED;
            }
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo info =
                    manager == null ? null : manager.getDeviceConfigurationInfo();
            if (info != null && info.reqGlEsVersion != 0) {
                return EfzGraphicsApiPreference.glesCapability(info.reqGlEsVersion);
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when there is no ActivityManager or config info, when the GLES version is zero,
        // or after a RuntimeException.
        return EfzGraphicsApiPreference.CAPABILITY_UNKNOWN;
    }
}
