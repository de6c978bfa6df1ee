package com.game.sdk.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.game.sdk.R;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * What the one-tap flow does without a user: the auth page's "other login" (700001) and a server
 * refusal go back to the login page with one-tap still offered; any other SDK failure takes
 * one-tap off that page.
 */
@RunWith(RobolectricTestRunner.class)
public class OneTapBranchesTest extends GameRun {

    @Test
    public void failuresGoBackToLoginPage() throws Exception {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
        login();
        Dialog page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_one_login).performClick();
        // The player picks the auth page's "other login" link before the token comes; the stand-in
        // draws no page, so its answer is handed to the listener the helper holds.
        Field helper = PhoneNumberAuthHelper.class.getDeclaredField("instance");
        Field listener = PhoneNumberAuthHelper.class.getDeclaredField("listener");
        helper.setAccessible(true);
        listener.setAccessible(true);
        ((TokenResultListener) listener.get(helper.get(null))).onTokenFailed("{\"code\":\"700001\"}");
        idle();
        assertEquals(View.VISIBLE, loginPage(page).findViewById(R.id.ug_one_login).getVisibility());

        server.failNext("/user/oneLogin", 1, "号码认证失败");
        page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_one_login).performClick();
        toasted("号码认证失败");
        assertEquals(View.VISIBLE, loginPage(page).findViewById(R.id.ug_one_login).getVisibility());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        page = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.ug_one_login).performClick();
        idle();
        assertEquals(View.GONE, loginPage(page).findViewById(R.id.ug_one_login).getVisibility());
        assertEquals(1, server.received("/user/oneLogin").size());
        assertNull(loginResult);
    }

    private static Dialog loginPage(Dialog before) {
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotSame(before, page);
        return page;
    }
}
