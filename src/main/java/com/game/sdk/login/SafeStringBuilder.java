/*
 * Wraps a StringBuilder so that append(null) adds the nullText placeholder instead of the text
 * "null"; append returns the same builder for chaining, and toString returns the joined text.
 */
package com.game.sdk.login;

/** 包装 StringBuilder：append(null) 追加占位文本（空串），而不是输出 "null"。 */
public final class SafeStringBuilder {

    private StringBuilder builder = new StringBuilder();
    private String nullText = "";

    public int length() { return builder.length(); }

    /** 传入 null 时追加占位文本；否则正常拼接。 */
    public SafeStringBuilder append(CharSequence string) {
        if (string == null) {
            builder.append(nullText);
            return this;
        }
        builder.append(string);
        return this;
    }

    @Override
    public String toString() { return builder.toString(); }
}
