/*
 * Local checks for the account forms, run before any request is sent: phone number form,
 * password and username length, and the username's first character. applyPasswordFilters caps
 * what a password field accepts at the same maximum length.
 */
package com.game.sdk.login;

import android.text.InputFilter;

import java.util.regex.Pattern;

public final class InputValidator {

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;

    private static final int USERNAME_MIN_LENGTH = 6;
    private static final int USERNAME_MAX_LENGTH = 20;

    /**
     * 11 位手机号, 以 1 开头
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private InputValidator() {
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    public static boolean isPasswordLengthValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH;
    }

    /**
     * The password rule is its length; the fields' filters keep it from growing past the maximum.
     */
    public static boolean isValidPassword(String password) {
        return isPasswordLengthValid(password);
    }

    /**
     * Checks the username's length for registration.
     */
    public static boolean isUsernameLengthValid(String username) {
        return username != null && username.length() >= USERNAME_MIN_LENGTH
                && username.length() <= USERNAME_MAX_LENGTH;
    }

    /**
     * A username must start with a letter.
     */
    public static boolean hasValidPrefix(String username) {
        if (username == null || username.length() == 0) {
            return false;
        }
        char first = username.charAt(0);
        return (first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z');
    }

    /**
     * Returns the field's existing filters with a length cap at the password maximum appended.
     */
    public static InputFilter[] applyPasswordFilters(InputFilter[] filters) {
        InputFilter[] result = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, result, 0, filters.length);
        result[filters.length] = new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH);
        return result;
    }
}
