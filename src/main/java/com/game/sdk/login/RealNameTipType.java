/*
 * Real-name tip kinds, each holding message, button and title string resource names in that order;
 * the three blocking kinds share the same text, and only RULE_TIP has a different message and
 * button.
 */
package com.game.sdk.login;

/**
 * @des 实名制提示类型
 */
public enum RealNameTipType {

    LOGIN_BLOCKED("R.string.ug_rn_tip_limit_after_realname", "R.string.ug_rn_tip_exit", "R.string.ug_rn_tip_title"),
    EXPIRED("R.string.ug_rn_tip_limit_after_realname", "R.string.ug_rn_tip_exit", "R.string.ug_rn_tip_title"),
    REALNAME_BLOCKED("R.string.ug_rn_tip_limit_after_realname", "R.string.ug_rn_tip_exit", "R.string.ug_rn_tip_title"),
    RULE_TIP("R.string.ug_rn_tip_rule", "R.string.ug_rn_tip_ok", "R.string.ug_rn_tip_title");

    public final String messageRes;
    public final String buttonRes;
    public final String titleRes;

    RealNameTipType(String messageRes, String buttonRes, String titleRes) {
        this.messageRes = messageRes;
        this.buttonRes = buttonRes;
        this.titleRes = titleRes;
    }

}
