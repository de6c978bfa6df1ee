/*
 * Drives the Unity game activity through whole process lifetimes: each startGame clears process
 * statics, has the launcher open the activity with a "-batch" command line, and runs it to
 * resumed. Shared preferences outlive these simulated processes within one test, so a graphics
 * choice or crash record written on one start shapes the next start's command line. The other
 * tests follow the restart trampoline and the APK installer through the intents they start.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.xxx.sdk.GamePrivacyActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The Unity-side utilities of the game activity, started the way the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class EfzUnityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so no test inherits singletons or sent Unity messages
     * from another, whatever order the tests run in.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        UnityGame.freshProcess();
    }

    /** A new game process: the launcher opens the game activity with Unity's command line. */
    private EfzUnityPlayerActivity startGame() throws Exception {
        UnityGame.freshProcess();
        ActivityController<EfzUnityPlayerActivity> game = UnityGame.fromLauncher();
        // Put on the intent before setup, so the activity reads "-batch" when it is created; the
        // graphics tests then check what it appended to this value.
        game.getIntent().putExtra("unity", "-batch");
        return game.setup().get();
    }

    @Test
    public void graphicsApiChoiceStartsWithItAndFallsBackAfterACrash() throws Exception {
        ConfigurationInfo gles32 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower,
        // so 0x30002 is OpenGL ES 3.2.
        gles32.reqGlEsVersion = 0x30002;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles32);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.vulkan.version", true);

        EfzUnityPlayerActivity game = startGame();
        assertEquals("-batch", game.getIntent().getStringExtra("unity"));
        assertEquals(EfzGraphicsApiPreference.OK,
                game.efzSelectGraphicsApi(EfzGraphicsApiPreference.VULKAN, EfzGraphicsApiPreference.GLES3));

        game = startGame();
        assertEquals("-batch -force-vulkan", game.getIntent().getStringExtra("unity"));
        // The second start applies the stored choice and opens a startup attempt, numbered above
        // zero, that is never confirmed.
        assertTrue(game.efzGraphicsApiStartupAttempt() > 0);
        // the Vulkan renderer dies before efzConfirmGraphicsApiStartup: the next start falls back
        game = startGame();
        assertEquals("-batch -force-gles31", game.getIntent().getStringExtra("unity"));
        assertEquals(EfzGraphicsApiPreference.GLES3, game.efzGraphicsApiPreference());
        // A nonzero recovery reason marks this start as a fallback; after a confirmed start the
        // reason is 0, as the next test shows.
        assertEquals(1, game.efzGraphicsApiRecoveryReason());
        assertEquals("1|0|1|0|0|-1|-1", game.getSharedPreferences("efz_graphics_api", Context.MODE_PRIVATE)
                .getString("record", null));
    }

    @Test
    public void graphicsApiConfirmKeepsTheChoiceAndABadRecordForcesNothing() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.vulkan.level", true);
        EfzUnityPlayerActivity game = startGame();
        assertEquals(EfzGraphicsApiPreference.OK,
                game.efzSelectGraphicsApi(EfzGraphicsApiPreference.VULKAN, EfzGraphicsApiPreference.GLES3));
        game = startGame();
        long attempt = game.efzGraphicsApiStartupAttempt();
        // While this start's attempt is unconfirmed, a new choice is refused with STARTUP_PENDING.
        assertEquals(EfzGraphicsApiPreference.STARTUP_PENDING,
                game.efzSelectGraphicsApi(EfzGraphicsApiPreference.GLES3, EfzGraphicsApiPreference.VULKAN));
        // Confirming with the attempt number and the API that ran keeps Vulkan, so the next start
        // forces it again with no recovery.
        assertEquals(EfzGraphicsApiPreference.OK, game.efzConfirmGraphicsApiStartup(attempt, EfzGraphicsApiPreference.VULKAN));
        game = startGame();
        assertEquals("-batch -force-vulkan", game.getIntent().getStringExtra("unity"));
        assertEquals(0, game.efzGraphicsApiRecoveryReason());

        // This record differs from a valid one only by the leading zero in its second field;
        // commit writes it before the next start reads it.
        game.getSharedPreferences("efz_graphics_api", Context.MODE_PRIVATE).edit().putString("record", "1|01|1|0|0|-1|-1").commit();
        game = startGame();
        // The invalid record forces no API, so the command line stays "-batch", and later choices
        // are refused with STORAGE_INVALID.
        assertEquals("-batch", game.getIntent().getStringExtra("unity"));
        assertEquals(EfzGraphicsApiPreference.STORAGE_INVALID, game.efzGraphicsApiError());
        assertEquals(EfzGraphicsApiPreference.STORAGE_INVALID,
                game.efzSelectGraphicsApi(EfzGraphicsApiPreference.VULKAN, EfzGraphicsApiPreference.GLES3));
    }

    @Test
    public void processRestartGoesThroughTheTrampolineToTheLauncher() throws Exception {
        ShadowProcess.setPid(4100);
        EfzUnityPlayerActivity game = startGame();
        int gamePid = android.os.Process.myPid();
        assertTrue(EfzProcessRestart.restart(game));
        Intent trampolineIntent = shadowOf(game).getNextStartedActivity();

        ShadowProcess.setPid(gamePid + 1); // the trampoline runs in its own :restart process
        ActivityManager.RunningAppProcessInfo restartProcess = new ActivityManager.RunningAppProcessInfo();
        restartProcess.pid = gamePid + 1; // and sees the killed game process gone
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(restartProcess));
        EfzRestartTrampolineActivity trampoline =
                Robolectric.buildActivity(EfzRestartTrampolineActivity.class, trampolineIntent).create().get();
        assertTrue(ShadowProcess.wasKilled(gamePid));
        // The relaunch may come later, so the test polls: each round idles the main looper and
        // sleeps 20 ms, for up to 10 seconds; with nothing started by then, relaunch stays null
        // and the checks below fail.
        long deadline = System.currentTimeMillis() + 10000;
        Intent relaunch;
        while ((relaunch = shadowOf(trampoline).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(trampoline.isFinishing());
        // The relaunch goes to the launcher, not the game activity, with CLEAR_TASK set, and the
        // trampoline's own pid is killed as well.
        assertEquals(GamePrivacyActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(gamePid + 1));
    }

    @Test
    public void fullPackageGoesToTheInstallerThroughTheFileProvider() throws Exception {
        EfzUnityPlayerActivity game = startGame();
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        new FileOutputStream(apk).close();
        // With install permission not yet granted the helper reports false, and the settings
        // screen it opens names this package, com.game.sdk.
        assertFalse(EfzFullPackageInstaller.canInstallPackages(game));
        assertTrue(EfzFullPackageInstaller.openInstallPermissionSettings(game));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.game.sdk", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(EfzFullPackageInstaller.canInstallPackages(game));

        assertFalse(EfzFullPackageInstaller.install(game, apk.getPath(), ".unknown"));
        assertFalse(EfzFullPackageInstaller.install(game, apk.getPath() + ".missing", ".fileprovider"));

        assertTrue(EfzFullPackageInstaller.install(game, apk.getPath(), ".fileprovider"));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The authority is the package name plus the given suffix, com.game.sdk + ".fileprovider",
        // and a file in the external files dir appears under the path name external_files.
        assertEquals("content://com.game.sdk.fileprovider/external_files/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
