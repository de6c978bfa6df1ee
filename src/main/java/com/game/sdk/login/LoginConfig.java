/*
 * Holds the server's login, registration, payment and anti-addiction switches as a read-only map.
 * fromJson copies a fixed list of keys from the JSON, each with its own default. The typed getters
 * read them back with the same defaults, so a null JSON (an empty map) behaves exactly like a JSON
 * with none of the keys. Keys outside that list are dropped. A boolean switch is on only when the
 * stored int is exactly 1; any other value, such as 0 or 2, reads as off.
 */
package com.game.sdk.login;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 配置类，由 JSONObject 解析
 */
public final class LoginConfig {

    /**
     * Filled only inside fromJson and never changed afterwards. optInt stores ints as Integer, and
     * optString stores strings.
     */
    private final Map<String, Object> values;

    private LoginConfig(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * 从 JSONObject 解析创建
     */
    public static LoginConfig fromJson(JSONObject json) {
        // With a null json the map stays empty, and every getter falls back to its default.
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            // 登录方式配置
            map.put("g_login_normal_state", json.optInt("g_login_normal_state", 0));
            // Unlike most switches, SMS login defaults to on (1) when the key is absent.
            map.put("g_login_sms_state", json.optInt("g_login_sms_state", 1));
            map.put("g_login_phone_pwd_state", json.optInt("g_login_phone_pwd_state", 0));

            // 注册配置
            map.put("g_reg_normal_state", json.optInt("g_reg_normal_state", 0));
            map.put("g_auto_register_state", json.optInt("g_auto_register_state", 0));

            // UI 配置
            map.put("g_main_login_ui_type", json.optInt("g_main_login_ui_type", 2));
            map.put("g_bind_state", json.optInt("g_bind_state", 0));
            map.put("g_login_type", json.optString("g_login_type", "normal"));

            // 第三方登录配置
            map.put("g_one_login_state", json.optInt("g_one_login_state", 0));
            map.put("g_wxlogin_state", json.optInt("g_wxlogin_state", 0));
            map.put("g_qq_login_state", json.optInt("g_qq_login_state", 0));
            map.put("g_apple_login_state", json.optInt("g_apple_login_state", 0));
            map.put("g_tap_login_state_new", json.optInt("g_tap_login_state_new", 0));
            map.put("g_tap_servers_url", json.optString("g_tap_servers_url", ""));

            // 在线上报
            map.put("g_online_report_state", json.optInt("g_online_report_state", 0));
            map.put("g_online_report_interval", json.optInt("g_online_report_interval", 5));

            // 账号删除
            map.put("g_account_remove_state", json.optInt("g_account_remove_state", 1));

            // 支付配置
            map.put("g_pay_state", json.optInt("g_pay_state", 0));
            map.put("g_coin_pay_state", json.optInt("g_coin_pay_state", 0));
            map.put("g_pay_sandbox", json.optInt("g_pay_sandbox", 0));

            // 防沉迷
            map.put("g_idc_state", json.optInt("g_idc_state", 1));
            // These anti-addiction switches and the floating view default to 1, so they are on
            // unless the server sends another value.
            map.put("g_idc_limit_state", json.optInt("g_idc_limit_state", 1));
            map.put("g_idc_login", json.optInt("g_idc_login", 1));
            map.put("g_idc_pay", json.optInt("g_idc_pay", 1));
            map.put("g_idc_time_limit_state", json.optInt("g_idc_time_limit_state", 1));
            map.put("g_floating_view", json.optInt("g_floating_view", 1));

            // 社交绑定和福利
            map.put("g_social_bind_state", json.optInt("g_social_bind_state", 0));
            map.put("g_gift_state", json.optInt("g_gift_state", 0));
            map.put("g_kefu_entry_state", json.optInt("g_kefu_entry_state", 0));
        }
        return new LoginConfig(map);
    }

    /**
     * Only an Integer counts. A key that holds something else, or is absent, yields defaultValue.
     */
    private int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /**
     * Any stored value becomes text through toString; only an absent key yields defaultValue.
     */
    private String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    // ========== 登录方式配置 ==========

    public boolean isLoginNormalEnabled() {
        // Every is...Enabled getter follows this pattern: it reads the flag with the same default
        // used in fromJson and compares it with 1.
        return getInt("g_login_normal_state", 0) == 1;
    }

    public boolean isLoginSmsEnabled() {
        return getInt("g_login_sms_state", 1) == 1;
    }

    public boolean isLoginPhonePwdEnabled() {
        return getInt("g_login_phone_pwd_state", 0) == 1;
    }

    // ========== 注册配置 ==========

    public boolean isRegNormalEnabled() {
        return getInt("g_reg_normal_state", 0) == 1;
    }

    public boolean isAutoRegisterEnabled() {
        return getInt("g_auto_register_state", 0) == 1;
    }

    // ========== UI 配置 ==========

    public int getMainLoginUiType() {
        return getInt("g_main_login_ui_type", 2);
    }

    public boolean isBindEnabled() {
        return getInt("g_bind_state", 0) == 1;
    }

    public String getLoginType() {
        return getString("g_login_type", "normal");
    }

    /**
     * 根据主登录UI样式返回未启用的登录方式配置键
     */
    public List<String> getLoginStepKeys() {
        // UI type 1 checks one-click login and then SMS, type 2 checks SMS, and type 3 checks
        // normal login. Any other type yields an empty list. With the defaults (type 2, SMS 1) the
        // list is empty; with g_login_sms_state 0 it is ["g_login_sms_state"].
        List<String> stepKeys = new ArrayList<>();
        int loginUIStyle = getMainLoginUiType();
        switch (loginUIStyle) {
            case 1:
                if (!isOneLoginEnabled()) {
                    stepKeys.add("g_one_login_state");
                }
                if (!isLoginSmsEnabled()) {
                    stepKeys.add("g_login_sms_state");
                }
                break;
            case 2:
                if (!isLoginSmsEnabled()) {
                    stepKeys.add("g_login_sms_state");
                }
                break;
            case 3:
                if (!isLoginNormalEnabled()) {
                    stepKeys.add("g_login_normal_state");
                }
                break;
            default:
        }
        return stepKeys;
    }

    // ========== 第三方登录配置 ==========

    public boolean isOneLoginEnabled() {
        return getInt("g_one_login_state", 0) == 1;
    }

    /**
     * 微信登录是否启用
     */
    public boolean isWxLoginEnabled() {
        return getInt("g_wxlogin_state", 0) == 1;
    }

    public boolean isQqLoginEnabled() {
        return getInt("g_qq_login_state", 0) == 1;
    }

    public boolean isTapLoginEnabled() {
        return getInt("g_tap_login_state_new", 0) == 1;
    }

    public String getTapServersUrl() {
        return getString("g_tap_servers_url", "");
    }

    // ========== 在线上报配置 ==========

    public boolean isOnlineReportEnabled() {
        return getInt("g_online_report_state", 0) == 1;
    }

    public int getOnlineReportInterval() {
        return getInt("g_online_report_interval", 5);
    }

    // ========== 支付配置 ==========

    public boolean isPayEnabled() {
        return getInt("g_pay_state", 0) == 1;
    }

    public boolean isCoinPayEnabled() {
        return getInt("g_coin_pay_state", 0) == 1;
    }

    public boolean isPaySandboxEnabled() {
        return getInt("g_pay_sandbox", 0) == 1;
    }

    // ========== 防沉迷配置 ==========

    public int getIdcState() {
        // Returns the raw int rather than a boolean, with default 1.
        return getInt("g_idc_state", 1);
    }

    public boolean isIdcLimitEnabled() {
        return getInt("g_idc_limit_state", 1) == 1;
    }

    public boolean isIdcLoginEnabled() {
        return getInt("g_idc_login", 1) == 1;
    }

    public boolean isIdcTimeLimitEnabled() {
        return getInt("g_idc_time_limit_state", 1) == 1;
    }

    public boolean isFloatingViewEnabled() {
        return getInt("g_floating_view", 1) == 1;
    }
}
