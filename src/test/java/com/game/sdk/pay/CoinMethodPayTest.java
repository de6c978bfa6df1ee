package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.game.sdk.ServerTest;
import com.game.sdk.R;
import com.game.sdk.ui.activities.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With coin pay off, the coin method (payType 4) on the plain pay page pays from the balance. */
@RunWith(RobolectricTestRunner.class)
public class CoinMethodPayTest extends ServerTest {

    @Test
    public void coinMethodTakesTheBalanceOrIsRefused() throws Exception {
        server.setSwitch("g_coin_pay_state", 0);
        server.addPayMethod(4, "游戏币", "coin");
        PayRun run = new PayRun();
        Activity game = run.start(server);
        String uid = run.user.getUid();
        server.setCoin(uid, 100);

        // The methods list the QR code first (Robolectric counts as an emulator), then the server's.
        PayActivity page = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.pick(page, 3);
        assertEquals("游戏币余额100（折合¥10.00），本次消耗60个",
                ((TextView) page.findViewById(R.id.ug_coin_desc)).getText().toString());
        PayRun.confirm(page);
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);
        assertEquals(40, server.coin(uid));

        // The balance fell short after the page showed it: the server refuses the order.
        page = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.pick(page, 3);
        server.setCoin(uid, 50);
        PayRun.confirm(page);
        assertTrue(ShadowToast.showedToast("余额不足"));
        assertEquals("failed create order failed", run.result);
        assertEquals(50, server.coin(uid));
    }
}
