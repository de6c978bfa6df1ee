/*
 * Decides update prompts without Android types: checkDialog says whether to show the update
 * dialog, and decideAction says what confirming it does. Both treat "tap" and "taptap" in any case
 * as the TapTap channel. That channel always gets the dialog and the Tap route whatever the url
 * is, while other channels depend on whether the url is null or empty.
 */
package com.game.sdk.login;

/**
 * 更新弹窗决策：根据更新渠道与链接决定是否弹窗，以及弹窗确认后的处理方式。
 * <p>
 * 纯 Java 判定，与 Android Intent 解耦。
 */
public final class UpdatePolicy {

    public enum ConfirmAction {
        /**
         * TapTap 渠道更新。
         */
        TAP_UPDATE,
        /**
         * 打开更新链接。
         */
        OPEN_URL,
        /**
         * 链接为空：关闭弹窗并放行。
         */
        DISMISS_AND_PASS,

    }

    public enum DialogDecision {
        SHOW_DIALOG,
        PASS
    }

    /**
     * 无需更新时放行；非 TapTap 渠道且链接为空时也放行，其余情况弹窗。
     */
    public static DialogDecision checkDialog(boolean needUpdate, String channel, String url) {
        if (!needUpdate) {
            return DialogDecision.PASS;
        }
        if (isNotTapChannel(channel) && isBlank(url)) {
            return DialogDecision.PASS;
        }
        return DialogDecision.SHOW_DIALOG;
    }

    /**
     * TapTap 渠道走 Tap 更新；否则链接为空时关闭弹窗并放行，链接非空时打开链接。
     */
    public static ConfirmAction decideAction(String channel, String url) {
        if (!isNotTapChannel(channel)) {
            return ConfirmAction.TAP_UPDATE;
        }
        if (isBlank(url)) {
            return ConfirmAction.DISMISS_AND_PASS;
        }
        return ConfirmAction.OPEN_URL;
    }

    private static boolean isBlank(String s) {
        // Whitespace-only text is not blank here, so a url of " " shows the dialog and leads to
        // OPEN_URL.
        return s == null || s.isEmpty();
    }

    public static boolean isNotTapChannel(String channel) {
        // A null channel counts as not TapTap, because equalsIgnoreCase(null) returns false.
        return !"tap".equalsIgnoreCase(channel) && !"taptap".equalsIgnoreCase(channel);
    }
}
