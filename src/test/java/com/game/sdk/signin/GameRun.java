package com.game.sdk.signin;

import static com.game.sdk.SdkInitTest.idle;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.game.sdk.SdkInitTest;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UUser;
import com.game.sdk.server.StubServer;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/**
 * A game run as a player starts it: the server stand-in, the launcher's consent, the game activity
 * and XPlatform.init; login() then calls XPlatform.login and records what the listener hears.
 */
public abstract class GameRun extends ServerTest {
    protected Activity game;
    /** What the login listener of the last login() heard. */
    protected Login heard = new Login();

    @Before
    public void startGame() throws Exception {
        configure(server);
        game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
    }

    /** Sets the server's switches before init; none by default. */
    protected void configure(StubServer server) {
    }

    protected void login() throws Exception {
        heard = new Login();
        XPlatform.getInstance().login(game, heard);
        idle();
    }

    /** Waits for the login listener and returns the user it got. */
    protected UUser loggedIn() throws Exception {
        waitFor(heard::done);
        assertNull(heard.failure, heard.failure);
        return heard.user;
    }

    /** Puts a ready SIM of a mainland carrier in the device, as one-tap login needs; returns its manager. */
    protected TelephonyManager readySim() {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
        return telephony;
    }

    /** Waits for a toast with the text, then clears the toasts. */
    protected static void toasted(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
