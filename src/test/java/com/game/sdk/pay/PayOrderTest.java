/*
 * Pays orders through the pay page end to end against the test server. With posType 3 set, the pay
 * notice is shown first, and the pay page opens only after the notice is closed. The page then
 * shows the default Alipay method, the help contacts and the method list, where the player
 * switches to WeChat. The order is created with payType 3, and a real WeChat SDK PayResp sent to
 * WXPayEntryActivity completes it. Later orders use the coin method (payType 4): one paid from a
 * balance of 100, and one refused after the balance drops to 50.
 */
package com.game.sdk.pay;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.service.pay.weixin.app.WXPayEntryActivity;
import com.game.sdk.ui.activities.PayActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * A game pays an order: the pay notice first, then the pay page lists the server's methods with
 * their icons, the player switches to WeChat, the order is created and WeChat answers paid. With
 * coin pay off, the coin method (payType 4) on the same page pays from the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest extends ServerTest {

    @Test
    public void payOrderWithWeChat() throws Exception {
        // With coin pay off, the page shows no coin switch, and coins are offered only as a listed
        // method.
        server.setSwitch("g_coin_pay_state", 0);
        server.setNotice(3, "充值公告", "首充双倍");
        PayRun run = new PayRun();
        Activity game = run.start(server);
        PayRun.installWeChat(game);

        XPlatform.getInstance().pay(game, PayRun.order(600, "gem60"), run);
        // The notice is a dialog on the game; the pay page is not started until it closes.
        waitFor(() -> PayRun.latestDialog() != null && PayRun.latestDialog().isShowing());
        TextView title = PayRun.latestDialog().findViewById(R.id.ug_notice_title);
        assertEquals("充值公告", title.getText().toString());
        assertNull(shadowOf(game).peekNextStartedActivity());
        PayRun.latestDialog().findViewById(R.id.ug_btn_close).performClick();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        PayActivity page = PayRun.next(game, PayActivity.class);
        TextView method = page.findViewById(R.id.ug_pay_curr_method);
        waitFor(() -> method.getText().length() > 0);
        // The price 600 is shown in yuan as 6.00.
        assertEquals("6.00", ((TextView) page.findViewById(R.id.ug_pay_price)).getText().toString());
        assertEquals("支付宝", method.getText().toString());
        assertEquals(R.drawable.ug_icon_alipay, iconOf(page.findViewById(R.id.ug_pay_icon)));

        // Help shows the customer-service contacts; its back returns to the pay page.
        page.findViewById(R.id.ug_pay_help).performClick();
        // The help contacts load after an answer, so the test waits for the view and for its text.
        waitFor(() -> page.findViewById(R.id.ug_help_qq) != null
                && ((TextView) page.findViewById(R.id.ug_help_qq)).getText().length() > 0);
        assertEquals("800800800", ((TextView) page.findViewById(R.id.ug_help_qq)).getText().toString());
        page.findViewById(R.id.ug_btn_back).performClick();
        // Back removes the help view, so ug_help_qq disappears from the page.
        waitFor(() -> page.findViewById(R.id.ug_help_qq) == null);

        page.findViewById(R.id.ug_pay_method_switch).performClick();
        waitFor(() -> page.getFragmentManager().findFragmentByTag("PayListDialog") != null);
        DialogFragment dialog = (DialogFragment) page.getFragmentManager().findFragmentByTag("PayListDialog");
        ListView list = dialog.getView().findViewById(R.id.ug_pay_list);
        // The shadow ListView builds no child views until it is populated, and getChildAt needs
        // them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals(R.drawable.ug_icon_weixin, iconOf(list.getChildAt(1).findViewById(R.id.ug_pay_icon)));
        // Position 1 is WeChat. Choosing it updates the page's label and icon straight away,
        // without waiting.
        shadowOf(list).performItemClick(1);
        assertEquals("微信支付", method.getText().toString());
        assertEquals(R.drawable.ug_icon_weixin, iconOf(page.findViewById(R.id.ug_pay_icon)));

        // Confirming creates the order at once, so /order/create can be read straight after.
        PayRun.confirm(page);
        Map<String, String> created = server.received("/order/create").get(0);
        assertEquals("3", created.get("payType"));
        assertEquals("600", created.get("price"));

        // Starting the entry activity with the SDK's own intent delivers the paid answer as the
        // WeChat app would.
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(server.lastOrderId())).setup();
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);
        // Once the game hears success, the pay page finishes.
        assertTrue(page.isFinishing());

        // The coin method pays from the balance; once the balance falls short, the server refuses.
        server.setNotice(3, null, null);
        // Clearing the notice lets the next page open straight away; the coin method is added to
        // the list.
        server.addPayMethod(4, "游戏币", "coin");
        String uid = run.user.getUid();
        server.setCoin(uid, 100);
        PayActivity coinPage = run.openPayPage(game, PayRun.order(600, "gem60"));
        // The coin method added above sits at entry 2.
        PayRun.pick(coinPage, 2);
        // 100 coins are worth ¥10.00, so this 600 order uses 60 coins.
        assertEquals("游戏币余额100（折合¥10.00），本次消耗60个",
                ((TextView) coinPage.findViewById(R.id.ug_coin_desc)).getText().toString());
        PayRun.confirm(coinPage);
        waitFor(() -> run.result != null);
        assertEquals("success gem60", run.result);
        assertEquals(40, server.coin(uid));

        coinPage = run.openPayPage(game, PayRun.order(600, "gem60"));
        PayRun.pick(coinPage, 2);
        // The balance drops after the page has opened, so the page still allows coins and the
        // server's create call refuses.
        server.setCoin(uid, 50);
        PayRun.confirm(coinPage);
        assertTrue(ShadowToast.showedToast("余额不足"));
        assertEquals("failed create order failed", run.result);
        // The refused order takes no coins.
        assertEquals(50, server.coin(uid));
    }

    /** The PayResp the WeChat app sends to the app's wxapi entry once the order is paid. */
    private static Intent weChatAnswer(String orderId) {
        // ERR_OK with a prepay id built from the order ID is the paid answer the entry activity
        // handles.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.prepayId = "wx" + orderId;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The WeChat SDK reads this token key from the bundle when it handles the answer.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity through the application, and the test reads that intent back as
        // the next started activity instead of building it by hand.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int iconOf(ImageView view) {
        // Robolectric records which resource a drawable was loaded from, so the shown icon is
        // compared by resource ID.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
