/*
 * Takes a 12-year-old through phone login and real-name verification while the server's clock sits
 * 30 seconds before the end of the Friday 20:00-21:00 slot. Player drives the pages and tip
 * dialogs, and an anonymous pay listener gathers answers in a list. The main looper is then moved
 * past the slot end. A pause and resume of the game activity follow, and the test expects the exit
 * tip, one call to the exit handler and a logout with code 3.
 */
package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UOrder;
import com.game.sdk.login.LoginManager;
import com.game.sdk.service.pay.IPayListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

/**
 * A 12-year-old plays in the Friday 20:00-21:00 slot: the real-name and rule tips come first, an
 * order over the single-order cap is refused before it is made, and when the slot's last 30
 * seconds have passed, the next resume shows the exit tip and the game exits.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeLimitTest extends ServerTest {

    private static final String PHONE = "13300133000";

    @Test
    public void minorPlaysInTheSlotThenExits() throws Exception {
        Player player = new Player(server);
        player.server.setSwitch("g_idc_state", 1);
        // The next Friday in Shanghai time, or today if today is Friday, at 20:59:30, so only 30
        // seconds of the slot remain at the time the server reports.
        ZonedDateTime slotEnd = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)).with(LocalTime.of(20, 59, 30));
        player.server.setNow(slotEnd.toInstant().toEpochMilli());
        // Born 12 years and one month ago, so the age is 12 whatever today's day of the month is.
        // The date is formatted as eight digits, year, month and day, to sit inside the id number.
        String born = LocalDate.now().minusYears(12).minusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        player.startGame();
        player.phoneLogin(PHONE);
        waitFor(() -> player.shows(R.id.ug_real_name_ok));
        player.type(R.id.ug_real_name, "李四");
        // A six-digit prefix, the eight-digit birth date and four more characters make an
        // 18-character id number.
        player.type(R.id.ug_real_name_card, "110105" + born + "1234");
        player.tap(R.id.ug_real_name_ok);

        waitFor(() -> player.tip() != null);
        // Tips come one at a time: confirmTip taps the current one, and the test waits for the
        // next tip before reading it.
        assertEquals(Player.string(R.string.ug_rn_tip_over_8) + "|" + Player.string(R.string.ug_rn_tip_ok),
                player.confirmTip());
        waitFor(() -> player.tip() != null);
        assertEquals(Player.string(R.string.ug_rn_tip_rule) + "|" + Player.string(R.string.ug_rn_tip_ok),
                player.confirmTip());
        assertEquals(12, player.heard.user.getAge());

        UOrder order = new UOrder();
        // A price of 6000 is over the minor's single-order cap. Pay must answer canceled, show the
        // rule-5 tip and send no /order/create request to the server.
        order.setPrice(6000);
        order.setProductID("gem60");
        order.setProductName("60 gems");
        order.setServerID("s1");
        order.setRoleID("r1");
        final List<String> paid = new ArrayList<>();
        XPlatform.getInstance().pay(player.activity(), order, new IPayListener() {
            public void onPaySuccess(UOrder o) {
                paid.add("success");
            }

            public void onPayFailed(UOrder o, String msg) {
                paid.add("failed");
            }

            public void onPayCanceled(UOrder o) {
                paid.add("canceled");
            }
        });
        // The listener may answer later, so the test waits for the list to fill before it checks
        // for exactly one canceled entry.
        waitFor(() -> !paid.isEmpty());
        assertEquals("[canceled]", paid.toString());
        assertEquals(Player.string(R.string.ug_rn_tip_rule5_over) + "|" + Player.string(R.string.ug_rn_tip_ok),
                player.confirmTip());
        assertEquals(0, player.server.received("/order/create").size());

        // Moving the main looper on 31 seconds passes 21:00:00. The exit tip is then expected on
        // the pause and resume that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        player.game.pause().resume();
        assertEquals(Player.string(R.string.ug_rn_tip_limit_after_realname) + "|" + Player.string(R.string.ug_rn_tip_exit),
                player.confirmTip());
        assertEquals(1, player.exits);
        assertEquals("[3]", player.logouts.toString());
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }
}
