/*
 * Checks that every callback the game activity receives reaches a handler registered with
 * ActivityLifecycleManager, in order. A Recorder is added under the key "test" before the game
 * starts, so attachBaseContext, onCreate and the first start and resume are heard too. It appends
 * one entry per callback to the shared heard list. The test drives the activity through a restart,
 * a new intent, a rotation, an activity result, a permission result, a back press and teardown,
 * then compares the whole list at once.
 */
package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.game.sdk.SdkInitTest;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game activity forwards its callbacks through XPlatform.onXxx; SdkManager hands each to the
 * handlers registered with ActivityLifecycleManager, as QQ login registers its result handler.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleForwardTest extends ServerTest {

    /**
     * Filled only by Recorder; the order of its entries is exactly what the final assertion
     * checks.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void gameActivityCallbacksReachLifecycleHandlers() throws Exception {
        ActivityLifecycleManager.getInstance().addListener("test", new Recorder());
        ActivityController<? extends Activity> controller = SdkInitTest.startGame();
        Activity game = controller.get();
        // Gives onPause, onStop, onRestart, then a second onStart and onResume, which is why those
        // two names appear twice in the expected list.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("next"));
        // Copies the current configuration so that only the orientation differs; Recorder reports
        // landscape, and anything else as portrait.
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The Robolectric shadow delivers the result as if a started activity had returned; only
        // request code 7 is recorded.
        shadowOf(game).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        game.onRequestPermissionsResult(8, new String[]{"p"}, new int[]{0});
        game.onBackPressed();
        controller.pause().stop().destroy();

        // Expected order: startup, the restart cycle, the one-off events in the order they were
        // fired above, then teardown.
        assertEquals(Arrays.asList("attachBaseContext", "onCreate", "onStart", "onResume",
                "onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent", "onConfigurationChanged landscape",
                "onActivityResult 7", "onRequestPermissionsResult 8", "onBackPressed",
                "onPause", "onStop", "onDestroy"), heard);
    }

    /**
     * Each method records the callback name, plus the request code or orientation where the test
     * must tell calls apart.
     */
    private class Recorder implements ActivityLifecycleHandler {
        public void onCreate(Activity activity) {
            heard.add("onCreate");
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            heard.add("onActivityResult " + requestCode);
        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            heard.add("onRequestPermissionsResult " + requestCode);
        }

        public void attachBaseContext(Activity newBase, Context context) {
            heard.add("attachBaseContext");
        }

        public void onNewIntent(Activity activity, Intent intent) {
            heard.add("onNewIntent");
        }

        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            heard.add("onConfigurationChanged "
                    + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
        }

        public void onStart(Activity activity) {
            heard.add("onStart");
        }

        public void onResume(Activity activity) {
            heard.add("onResume");
        }

        public void onPause(Activity activity) {
            heard.add("onPause");
        }

        public void onStop(Activity activity) {
            heard.add("onStop");
        }

        public void onRestart(Activity activity) {
            heard.add("onRestart");
        }

        public void onDestroy(Activity activity) {
            heard.add("onDestroy");
        }

        public void onBackPressed(Activity activity) {
            heard.add("onBackPressed");
        }
    }
}
