/*
 * Filters typed characters for an 18-character ID number. computeValidChars tests each inserted
 * character against the text around the edit and marks rejected ones with '\0'. countNonZero and
 * removeZeroChars then turn that marked array into a count and into the accepted string.
 * isValidIdCard applies the same format rule but also requires the full length.
 */
package com.game.sdk.login;

/**
 * 证件号输入处理工具方法。
 */
public final class IdCardUtils2 {

    /** 统计 {@code chars[0, length)} 中非 0 字元的个数。 */
    public static int countNonZero(char[] chars, int length) {
        int nonZeroCount = 0;
        // Reads only the first length entries; a length larger than the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            if (chars[i] != '\0') {
                nonZeroCount++;
            }
        }
        return nonZeroCount;
    }

    /** 把 {@code chars} 中的所有非 0 字元顺序拼成字符串。 */
    public static String removeZeroChars(char[] chars) {
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            if (c != '\0') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 自有检查器：仅识别 0-9 十进制数位。 */
    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * 校验是否为完整的 18 位身份证号格式（前 17 位数字，最后一位为数字或 {@code X}）。
     */
    public static boolean isValidIdCard(CharSequence id) {
        return id != null && id.length() == 18 && hasIdCardFormat(id);
    }

    /**
     * 计算待插入字元中哪些可以被接受。
     * 每个字元（{@code x} 转为 {@code X}）拼到前缀、已接受字元与后缀之间，
     * 仍符合格式则写入该位置，否则写 {@code '\0'}。
     *
     * @param before   变更前的文字
     * @param start    前缀的结束位置
     * @param end      后缀的起始位置
     * @param appended 即将插入的字元
     */
    public static char[] computeValidChars(String before, int start, int end,
                                            CharSequence appended) {
        String prefix = before.substring(0, start);
        String suffix = before.substring(end);

        StringBuilder acc = new StringBuilder();
        int n = appended.length();
        char[] result = new char[n];
        for (int i = 0; i < n; i++) {
            char ch = appended.charAt(i);
            if (appended.charAt(i) == 'x') {
                ch = 'X';
            }
            // Later characters are tested after the ones already accepted, e.g. before "1101",
            // start=end=4, appended "2x": "11012" passes, but "11012X" fails because X sits before
            // index 17, giving ['2','\0'].
            boolean ok = hasIdCardFormat(prefix + acc + ch + suffix);
            result[i] = ok ? ch : (char) 0;
            if (ok) {
                acc.append(ch);
            }
        }
        return result;
    }

    /**
     * 格式检查：长度不超过 18，前 17 位必须为数字，第 18 位可以是数字或 {@code X}。
     */
    private static boolean hasIdCardFormat(CharSequence s) {
        if (s.length() > 18) {
            return false;
        }
        for (int l = 0; l < s.length(); l++) {
            char ch = s.charAt(l);
            if (!isDigit(ch)) {
                // X passes only at index 17, the last allowed slot; an empty string passes the
                // whole check.
                boolean lastCharMaybeX = l >= 17 && ch == 'X';
                if (!lastCharMaybeX) {
                    return false;
                }
            }
        }
        return true;
    }
}
