package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The anti-addiction pay check that runs before the pay page: a child under 8 may not pay. */
@RunWith(RobolectricTestRunner.class)
public class MinorPayLimitTest extends ServerTest {

    @Test
    public void childUnder8CannotPay() throws Exception {
        // Anti-addiction on without the real-name step; a Friday 20:10 in China, when minors may play.
        server.setSwitch("g_idc_state", 1);
        server.setSwitch("g_idc_login", 0);
        server.setSwitch("g_idc_time_limit_state", 0);
        server.setNow(1797595800000L);
        PayRun run = new PayRun();
        Activity game = run.start(server);

        XPlatform.getInstance().pay(game, PayRun.order(600, "gem60"), run);
        waitFor(() -> run.result != null);
        assertEquals("canceled gem60", run.result);
        TextView tip = PayRun.latestDialog().findViewById(R.id.ug_rn_tip_content);
        assertEquals(game.getString(R.string.ug_rn_tip_rule4), tip.getText().toString());
        assertEquals(2, server.received("/user/limit/query").size());
        assertNull(shadowOf(game).peekNextStartedActivity());
    }
}
