/*
 * Drives the one-tap button on the login page twice after a single login() call. The first click
 * comes with a ready SIM and a server refusal armed; the second comes after the SIM is taken out.
 * Each click replaces the login dialog, and the test reads the one-tap button's visibility on the
 * new dialog. The server sees only the first attempt, and the login listener never finishes.
 */
package com.game.sdk.signin;

import static com.game.sdk.SdkInitTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;

import com.game.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the one-tap flow does without a user: a server refusal goes back to the login page with
 * one-tap still offered; an SDK failure (no SIM) takes one-tap off that page.
 */
@RunWith(RobolectricTestRunner.class)
public class OneTapBranchesTest extends GameRun {

    @Test
    public void failuresGoBackToLoginPage() throws Exception {
        TelephonyManager telephony = readySim();
        login();
        // Armed just before the click, so the one-tap request that this click sends is the one
        // refused, and its message comes back as the toast.
        server.failNext("/user/oneLogin", 1, "号码认证失败");
        Dialog page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_one_login).performClick();
        toasted("号码认证失败");
        assertEquals(View.VISIBLE, loginPage(page).findViewById(R.id.ug_one_login).getVisibility());

        // With no SIM the failure arises on the device, so no second request reaches the server,
        // as the count of one below checks.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_one_login).performClick();
        idle();
        assertEquals(View.GONE, loginPage(page).findViewById(R.id.ug_one_login).getVisibility());
        assertEquals(1, server.received("/user/oneLogin").size());
        assertFalse(heard.done());
    }

    /**
     * Fails the test unless a new dialog has replaced the old one, so the visibility check never
     * reads the stale page.
     */
    private static Dialog loginPage(Dialog before) {
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotSame(before, page);
        return page;
    }
}
