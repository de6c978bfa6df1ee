/*
 * Works out an age in whole years from the birth date inside a 15- or 18-character ID number. It
 * returns -1 for any other length, for a date that cannot be parsed, or for a birth date in the
 * future.
 *
 * It also filters typed characters for an 18-character ID number. computeValidChars tests each
 * inserted character against the text around the edit and marks rejected ones with '\0'.
 * countNonZero and removeZeroChars then turn that marked array into a count and into the accepted
 * string.
 * isValidIdCard applies the same format rule but also requires the full length.
 */
package com.game.sdk.login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 证件号输入处理工具方法。
 */
public class IdCardUtils {

    public static int getAgeFromIdCard(String id) {
        String birth;
        // A 15-character ID holds a six-digit yyMMdd date starting at index 6, and "19" is
        // prefixed to it. An 18-character ID holds yyyyMMdd starting at index 6.
        if (id.length() == 15) {
            birth = "19" + id.substring(6, 12);
        } else if (id.length() == 18) {
            birth = id.substring(6, 14);
        } else {
            return -1;
        }

        int age = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date birthDate = sdf.parse(birth);
            age = getAge(birthDate);
        } catch (ParseException e) {
        }

        return age;
    }

    public static int getAge(Date birthDay) {
        Calendar cal = Calendar.getInstance();

        if (cal.getTimeInMillis() - birthDay.getTime() < 0)
            return -1;
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH) + 1;
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthDay);

        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH) + 1;
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        // Starts from the year difference and subtracts one if this year's birthday has not
        // arrived yet. Born June 15 of year Y and checked on June 14 of Y+14 gives 14 - 1 = 13;
        // checked on June 15 it stays 14.
        int age = yearNow - yearBirth;
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth)
                    age--;
            } else {
                age--;
            }
        }
        return age;
    }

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
