package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.game.sdk.R;
import com.game.sdk.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

/**
 * A minor on a device that logs in silently (g_login_type silent), so real-name runs in its own
 * page (RealNameFlow): outside the play slot the verification itself ends in the exit tip, a
 * verified minor is stopped by the age limit at login, and inside the slot a failed limit query
 * is retried once before the minor enters.
 */
@RunWith(RobolectricTestRunner.class)
public class MinorRulesTest extends ServerTest {

    @Test
    public void minorOutsideAndInsideTheSlot() throws Exception {
        Player player = new Player(server);
        player.server.setSwitch("g_login_type", "silent");
        player.server.setSwitch("g_idc_state", 1);
        ZonedDateTime friday = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)).with(LocalTime.of(20, 30));
        player.server.setNow(friday.minusDays(4).toInstant().toEpochMilli());
        String born = LocalDate.now().minusYears(16).minusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        player.startGame();

        player.login();
        waitFor(() -> player.shows(R.id.ug_real_name_ok));
        player.type(R.id.ug_real_name, "王五");
        player.type(R.id.ug_real_name_card, "110105" + born + "5678");
        player.tap(R.id.ug_real_name_ok);
        waitFor(() -> player.tip() != null);
        String blocked = Player.string(R.string.ug_rn_tip_limit_after_realname) + "|" + Player.string(R.string.ug_rn_tip_exit);
        assertEquals(blocked, player.confirmTip());
        assertEquals(1, player.exits);

        player.login();
        waitFor(() -> player.tip() != null);
        assertEquals(blocked, player.confirmTip());
        assertEquals(2, player.exits);
        assertEquals("[3, 3]", player.logouts.toString());
        assertNull(player.heard.user);

        player.server.setNow(friday.toInstant().toEpochMilli());
        player.server.failNext("/user/limit/query", 1, "busy");
        player.login();
        waitFor(() -> player.tip() != null);
        assertEquals(Player.string(R.string.ug_rn_tip_rule) + "|" + Player.string(R.string.ug_rn_tip_ok), player.confirmTip());
        assertEquals(16, player.heard.user.getAge());
        assertEquals(3, player.server.received("/user/limit/query").size());
    }
}
