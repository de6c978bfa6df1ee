/*
 * Works out an age in whole years from the birth date inside a 15- or 18-character ID number. It
 * returns -1 for any other length, for a date that cannot be parsed, or for a birth date in the
 * future.
 */
package com.game.sdk.login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
}
