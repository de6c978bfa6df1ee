/*
 * Picks the login page to open and the field to prefill from a saved account's last login type and
 * a pay-rule state. resolve has no side effects and builds a new Route on every call.
 */
package com.game.sdk.login;

import com.game.sdk.common.constants.Constants;

// 根据上次登录类型与规则状态决定目标页面与预填字段:
//   - 类型 1: allowedWithCheck 或 deniedWithConfirm -> 账号密码页 + 用户名预填, 否则主面板无预填
//   - 类型 2: denied -> 主面板 + 手机号预填; allowedWithCheck -> 主面板 + 用户名预填; 否则主面板无预填
//   - 其余 -> 主面板无预填
public final class LoginRouter {

    public enum PageType { ACCOUNT_PASSWORD_PAGE, MAIN_PANEL }

    public enum InitialField { USERNAME, PHONE, NONE }

    public static final class Route {
        public final PageType page;
        public final InitialField field;

        private Route(PageType page, InitialField field) {
            this.page = page;
            this.field = field;
        }
    }

    /**
     * Example: loginType 2 with denied set opens the main panel with phone prefilled, even when
     * allowedWithCheck is also set, because denied is tested first. payRule is read only for types
     * 1 and 2.
     */
    public static Route resolve(int loginType, PayRuleFactory.PayRuleState payRule) {
        if (loginType == Constants.LoginType.UserName) {
            if (payRule.allowedWithCheck || payRule.deniedWithConfirm) {
                return new Route(PageType.ACCOUNT_PASSWORD_PAGE, InitialField.USERNAME);
            }
            return new Route(PageType.MAIN_PANEL, InitialField.NONE);
        }
        if (loginType == Constants.LoginType.Phone) {
            if (payRule.denied) return new Route(PageType.MAIN_PANEL, InitialField.PHONE);
            if (payRule.allowedWithCheck) return new Route(PageType.MAIN_PANEL, InitialField.USERNAME);
            return new Route(PageType.MAIN_PANEL, InitialField.NONE);
        }
        return new Route(PageType.MAIN_PANEL, InitialField.NONE);
    }
}
