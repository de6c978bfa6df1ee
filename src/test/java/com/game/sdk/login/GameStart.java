package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.game.sdk.R;
import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UUser;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.login.ILoginListener;
import com.xxx.sdk.GamePrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The game's start as a player meets it (see SdkInitTest): the launcher's consent, the game
 * activity it starts, XPlatform.init and then XPlatform.login from that activity.
 */
final class GameStart {

    private GameStart() {
    }

    /** Agrees in the launcher's consent dialog and builds the game activity it starts. */
    static ActivityController<? extends Activity> launch() throws Exception {
        final GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next);
    }

    /** Launches, inits and logs in; the server decides the login (g_login_type "silent" needs no screen). */
    static Activity loggedIn() throws Exception {
        Activity game = launch().setup().get();
        init(game);
        login(game);
        return game;
    }

    static void init(Activity game) throws Exception {
        final String[] result = new String[1];
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                result[0] = "success";
            }

            public void onInitFailed(int code, String msg) {
                result[0] = "failed " + code + " " + msg;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals("success", result[0]);
    }

    static UUser login(Activity game) throws Exception {
        final Object[] result = new Object[1];
        XPlatform.getInstance().login(game, new ILoginListener() {
            public void onLoginSuccess(UUser user) {
                result[0] = user;
            }

            public void onLoginFailed(int code, String msg) {
                result[0] = "failed " + code + " " + msg;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(String.valueOf(result[0]), result[0] instanceof UUser);
        return (UUser) result[0];
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
