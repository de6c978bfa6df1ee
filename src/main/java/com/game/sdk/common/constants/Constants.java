/*
 * Groups the SDK's shared literal values into nested holder classes, so callers write
 * Constants.Group.NAME instead of repeating raw numbers and strings. TAG is the log tag of the
 * logging and network classes, PRIVACY_CONSENT_KEY the key XPlatform clears, and AnalyticsEventName
 * the events AnalyticsTracker reports. Every other group is a plain set of codes whose meaning
 * comes from the code that compares against them. All values are compile-time constants, so code
 * that uses them gets them inlined and must be rebuilt if one changes.
 */
package com.game.sdk.common.constants;

public class Constants {
    public static final String TAG = "XSDK";

    public static final String PRIVACY_CONSENT_KEY = "xsdk_privacy_consent";

    public static final String SMS_GLOBAL_KEY = "phone_sms_code";

    /**
     * Unlike the other groups, this holder is a static nested class. The others are inner classes,
     * which is still legal because every member is a compile-time constant that needs no enclosing
     * instance.
     */
    public static final class PayProvider {
        public static final String DIRECT = "direct";  // 游戏方直接充值
        public static final String MIHUA = "mihua";    // 元宝充值(咪画支付)
    }

    /**
     * Payment channel codes run from 1 to 8 with no gaps, and callers compare these ints directly,
     * so a new channel needs an unused number.
     */
    public class PayType {
        public static final int Alipay = 1;
        public static final int Union = 2;
        public static final int Weixin = 3;
        public static final int XCOIN = 4;       // X币支付
        public static final int AppStore = 5;    // AppleStore支付
        public static final int WeixinH5 = 6;    // 微信H5支付
        public static final int AlipayH5 = 7;    // 阿里H5支付
        public static final int QRCode = 8;      // 二维码支付
    }

    /**
     * Cancel is 1, so success must be tested by equality with 0 rather than by treating every
     * non-negative value as success.
     */
    public class StateCode {
        public static final int Success = 0;     //成功
        public static final int Cancel = 1;      //取消
        public static final int Failed = -1;     //失败
    }

    public class NoticePosType {
        public static final int AFTER_INIT = 1;   //init初始化之后
        public static final int AFTER_LOGIN = 2;  //login登陆之后
        public static final int BEFORE_PAY = 3;   //pay充值之前
    }

    public class LoginEntryType {
        public static final int Phone_OneLogin = 1;   // 本机号码一键登录
        public static final int Phone_SmsCode = 2;    // 手机号+验证码登录
        public static final int User_Password = 3;    // 用户名+密码登录(或游客登录)
    }

    /**
     * Values skip 5 and 7, so they cannot serve as a dense array index.
     */
    public class LoginType {
        public static final int None = 0;
        public static final int UserName = 1;
        public static final int Phone = 2;
        public static final int Silent = 3;
        public static final int WeiXin = 4;
        public static final int TapTap = 6;
        public static final int QQ = 8;
    }

    public class UserCenterCloseReason {
        public static final int USER = 1;
        public static final int LOGOUT = 2;
        public static final int LOAD_FAILED = 3;
    }

    //账号注销理由
    public class LogoutReason {
        public static final int GAME = 1;
        public static final int USER_CENTER = 2;
        public static final int AGE_LIMIT = 3;
        public static final int TOKEN_INVALID = 4;
    }

    public class SmsPurpose {
        public static final String LOGIN = "login";
        public static final String REGISTER = "register";
        public static final String BIND = "bind";
        public static final String RESET = "reset";
    }

    /**
     * CANCEL (2) and CANCELLED (6) are separate codes, and a comparison against one does not match
     * the other.
     */
    public class UGErrorCode {
        public static final int FAIL = 1;
        public static final int CANCEL = 2;
        public static final int INVALID_PARAMS = 3;
        public static final int CONSENT_MISSING = 4;
        public static final int TOKEN_INVALID = 5;
        public static final int CANCELLED = 6;
        public static final int NOT_LOGGED_IN = 7;
        public static final int NETWORK = 8;
    }

    public class AnalyticsEventName {
        public static final String INIT_BEGIN = "ug_event_init_begin";
        public static final String INIT_END = "ug_event_init_suc";
        public static final String LOGIN_BEGIN = "ug_event_login_begin";
        public static final String LOGIN_SUC = "ug_event_login_suc";
        public static final String REGISTER_SUC = "ug_event_register_suc";
        public static final String ENTER_GAME = "ug_event_enter_game";
        public static final String CREATE_ROLE = "ug_event_create_role";
        public static final String LEVEL_UP = "ug_event_level_up";
        public static final String PAY_BEGIN = "ug_event_pay_begin";
        public static final String PAY_SUC = "ug_event_pay_suc";
        public static final String COMPLETE_TASK = "ug_event_complete_task";
    }

    public class OrderCheckResult {
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
        public static final int UNKNOWN = 3;
        public static final int EXISTS = 4;
    }
}
