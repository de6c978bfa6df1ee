/*
 * Pays a whole order with coins from the pay page, then checks two other page behaviours. The
 * player has 100 coins. With the coin switch on, a 600 order (¥6.00) is covered by 60 coins, so
 * the total falls to ¥0.00, and the test checks the /order/create fields and the balance the
 * server keeps. The same intent then rebuilds PayActivity twice: once to show that recreating it
 * drops the open PayListDialog, and once with an empty discount to show the parse-failure toast.
 */
package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Switch;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.ui.activities.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** With coin pay on (g_coin_pay_state), the pay page lets the player's coins pay the order. */
@RunWith(RobolectricTestRunner.class)
public class CoinPayTest extends ServerTest {

    @Test
    public void coinsPayTheWholeOrder() throws Exception {
        PayRun run = new PayRun();
        Activity game = run.start(server);
        server.setCoin(run.user.getUid(), 100);

        PayActivity page = run.openPayPage(game, PayRun.order(600, "gem60"));
        assertEquals("游戏币余额：100", text(page, R.id.ug_coin_left));
        ((Switch) page.findViewById(R.id.ug_coin_cost_switch)).setChecked(true);
        // Worked numbers: price 600 gives ¥6.00, which takes 60 of the 100 coins, so nothing is
        // left to pay.
        assertEquals("使用60个游戏币抵扣¥6.00", text(page, R.id.ug_coin_cost));
        assertEquals("¥ 0.00", text(page, R.id.ug_pay_total_price));
        PayRun.confirm(page);
        waitFor(() -> run.result != null);

        assertEquals("success gem60", run.result);
        Map<String, String> created = server.received("/order/create").get(0);
        assertEquals("60", created.get("costCoinNum"));
        // costPrice is the full 600, so the coins covered the whole price.
        assertEquals("600", created.get("costPrice"));
        // 100 coins minus the 60 spent leaves 40 on the server.
        assertEquals(40, server.coin(run.user.getUid()));

        // Turned while its method list is open, the page is rebuilt and the list closes with it.
        ActivityController<PayActivity> turned =
                Robolectric.buildActivity(PayActivity.class, page.getIntent()).setup();
        // The method label fills in only after the pay methods arrive; the list cannot be opened
        // before that.
        waitFor(() -> text(turned.get(), R.id.ug_pay_curr_method).length() > 0);
        turned.get().findViewById(R.id.ug_pay_method_switch).performClick();
        waitFor(() -> turned.get().getFragmentManager().findFragmentByTag("PayListDialog") != null);
        // recreate destroys and rebuilds the activity; the wait checks that the list fragment is
        // not restored with it.
        turned.recreate();
        waitFor(() -> turned.get().getFragmentManager().findFragmentByTag("PayListDialog") == null);

        // A pay info reply whose discount is no number fails the page with a message.
        server.setDiscount("");
        // A fresh activity from the same intent asks for pay info again, and this time the server
        // sends the empty discount.
        Robolectric.buildActivity(PayActivity.class, page.getIntent()).setup();
        waitFor(() -> ShadowToast.showedToast("getPayMethods response parse failed"));
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
