/*
 * Runs one game session through three pay attempts that must end without a payment, and checks the
 * result string PayRun's listener records after each. PayRun.start logs in silently first. Every
 * later attempt reuses the same game activity and listener. openPayPage clears the recorded result
 * before each call, so each assertion sees only the newest answer.
 */
package com.game.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Ways a payment ends without paying: the order lacks a price, the player closes or
 * backs out of the pay page, or the server refuses to create the order.
 */
@RunWith(RobolectricTestRunner.class)
public class PayRefusalTest extends ServerTest {

    @Test
    public void paymentsEndWithoutPaying() throws Exception {
        PayRun run = new PayRun();
        Activity game = run.start(server);

        // An order built with a null price gets no price, so pay must reject it through
        // onPayFailed before any page opens; the next assertion checks that no activity was
        // started.
        XPlatform.getInstance().pay(game, PayRun.order(null, "gem60"), run);
        assertEquals("failed params error", run.result);
        assertNull(shadowOf(game).peekNextStartedActivity());

        // Both the close button and the back key must report onPayCanceled with the product id,
        // which gives "canceled gem60".
        run.openPayPage(game, PayRun.order(600, "gem60")).findViewById(R.id.ug_btn_close).performClick();
        assertEquals("canceled gem60", run.result);
        run.openPayPage(game, PayRun.order(600, "gem60")).onBackPressed();
        assertEquals("canceled gem60", run.result);
        // Neither cancel path may reach the server, so no order creation request is recorded.
        assertTrue(server.received("/order/create").isEmpty());

        PayActivity page = run.openPayPage(game, PayRun.order(600, "gem60"));
        // failNext makes the server refuse the next order creation with code 1 and this message.
        // The SDK is expected to show that message as a toast and pass the game the fixed text
        // "create order failed", not the server's message.
        server.failNext("/order/create", 1, "商品已下架");
        PayRun.confirm(page);
        assertTrue(ShadowToast.showedToast("商品已下架"));
        assertEquals("failed create order failed", run.result);
    }
}
