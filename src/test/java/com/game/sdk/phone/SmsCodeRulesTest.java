package com.game.sdk.phone;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.app.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SMS login page's own rules: a malformed number never reaches the server, a sent code locks
 * the send link for the seconds the server gives, the server's "too frequent" answer (23) restarts
 * that lock from its resendLeftSecs, and ug.phone.login.auto.register picks the login endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeRulesTest extends ServerTest {

    private static final String PHONE = "13700137000";

    @Test
    public void sendLockAndLoginEndpoint() throws Exception {
        Player player = new Player(server);
        // Account mode: the SMS login page is opened from its icon on the login page.
        player.server.setSwitch("g_main_login_ui_type", 3);
        player.startGame();
        player.login();
        player.agree();
        player.tap(R.id.ug_sms_login);

        player.type(R.id.ug_phone_num, "1370013700");
        player.tap(R.id.ug_phone_send_sms);
        assertEquals(Player.string(R.string.ug_phone_num_invalid), player.toast());
        assertEquals(0, player.server.received("/user/smsCode").size());

        long now = player.server.now();
        player.server.setNow(now);
        player.server.setSmsResendSecs(2);
        player.type(R.id.ug_phone_num, PHONE);
        player.tap(R.id.ug_phone_send_sms);
        waitFor(() -> Player.string(R.string.ug_code_sent).equals(player.toast()));
        assertFalse(player.view(R.id.ug_phone_send_sms).isEnabled());
        waitFor(() -> player.view(R.id.ug_phone_send_sms).isEnabled());
        assertEquals(Player.string(R.string.ug_resend_sms), player.text(R.id.ug_phone_send_sms));

        player.server.setSmsResendSecs(60);
        player.server.setNow(now + 20_000);
        player.tap(R.id.ug_phone_send_sms);
        waitFor(() -> "验证码发送过于频繁".equals(player.toast()));
        assertFalse(player.view(R.id.ug_phone_send_sms).isEnabled());
        // The link counts down from the server's 40 seconds left, not from its 60-second interval.
        waitFor(() -> player.text(R.id.ug_phone_send_sms).matches("\\d+秒后重新发送"));
        int left = Integer.parseInt(player.text(R.id.ug_phone_send_sms).replaceAll("\\D", ""));
        assertTrue(left > 30 && left < 40);

        String code = player.server.lastSmsCode(PHONE);
        player.type(R.id.ug_phone_code, code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'));
        player.tap(R.id.ug_login_ok);
        waitFor(() -> "验证码错误或已过期".equals(player.toast()));
        assertEquals(1, player.server.received("/user/loginWithPhone").size());

        GlobalConfig.getInstance().getLocalConfigs().put("ug.phone.login.auto.register", "false");
        player.type(R.id.ug_phone_code, code);
        player.tap(R.id.ug_login_ok);
        waitFor(() -> "该手机号未注册".equals(player.toast()));
        assertEquals(1, player.server.received("/user/loginPhoneWithoutRegister").size());
        assertNull(player.heard.user);
    }
}
