package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.game.sdk.R;
import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UUser;
import com.game.sdk.server.StubServer;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.login.ILoginListener;
import com.xxx.sdk.GamePrivacyActivity;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * A game run as a player starts it: the server stand-in, the launcher's consent, the game activity
 * and XPlatform.init; login() then calls XPlatform.login and records what the listener hears.
 */
public abstract class GameRun {
    protected StubServer server;
    protected Activity game;
    /** What the login listener heard: the user, or "failed code msg". */
    protected Object loginResult;

    @Before
    public void startGame() throws Exception {
        server = StubServer.start();
        configure(server);
        final GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        Intent next = shadowOf(launcher).getNextStartedActivity();
        game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        final String[] init = new String[1];
        GlobalConfig config = GlobalConfig.getInstance();
        XPlatform.getInstance().init(game, new UInitParams(config.getLocalConfig("ug.app.id"),
                config.getLocalConfig("ug.app.key"), UInitParams.ORIENTATION_PORTRAIT), new IInitListener() {
            public void onInitSuccess() {
                init[0] = "success";
            }

            public void onInitFailed(int code, String msg) {
                init[0] = "failed " + code + " " + msg;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return init[0] != null;
            }
        });
        assertEquals("success", init[0]);
    }

    /** Sets the server's switches before init; none by default. */
    protected void configure(StubServer server) {
    }

    @After
    public void stopGame() {
        server.stop();
        StoreUtils.removeKey(RuntimeEnvironment.getApplication(), AgreementHelper.KEY_CONSENT);
    }

    protected void login() throws Exception {
        XPlatform.getInstance().login(game, new ILoginListener() {
            public void onLoginSuccess(UUser user) {
                loginResult = user;
            }

            public void onLoginFailed(int code, String msg) {
                loginResult = "failed " + code + " " + msg;
            }
        });
        idle();
    }

    /** Waits for the login listener and returns the user it got. */
    protected UUser loggedIn() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loginResult != null;
            }
        });
        assertTrue(String.valueOf(loginResult), loginResult instanceof UUser);
        return (UUser) loginResult;
    }

    /** Waits for a toast with the text, then clears the toasts. */
    protected static void toasted(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the paused main looper until the condition holds; network answers arrive on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            idle();
            Thread.sleep(10);
        }
    }
}
