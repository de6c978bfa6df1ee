/*
 * Turns a last-login timestamp into the text of a "last login" label. computeTimeInfo sorts the
 * gap between now and the last login into a TimeKind, with either a count or a preformatted date.
 * formatTimeText turns that into a localized phrase from string resources. showLastLoginTime runs
 * both with the current clock and the default time zone, then hides or fills the TextView. Because
 * the sorting step does not touch resources or the view, it can be called with fixed times and
 * zones.
 */
package com.game.sdk.login;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.common.utils.ResourceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RelativeTimeFormatter {

    public enum TimeKind {
        JUST_NOW,
        MINUTES,
        HOURS,
        DATE,
        NONE
    }

    /**
     * NONE hides the label. DATE carries its text in text, MINUTES and HOURS carry a count in
     * value, and JUST_NOW carries neither. Unused fields stay 0 or null.
     */
    public static final class TimeInfo {
        public final TimeKind kind;
        public final long value;
        public final String text;

        private TimeInfo(TimeKind kind, long value, String text) {
            this.kind = kind;
            this.value = value;
            this.text = text;
        }
    }

    /**
     * Minutes and hours come from integer division, so they round down. A gap of 150000 ms gives
     * MINUTES 2, 3599999 ms gives MINUTES 59, and 7200000 ms gives HOURS 2. A gap of zero is
     * JUST_NOW. From 86400000 ms on, the date of the last login is shown instead of a count.
     */
    public static TimeInfo computeTimeInfo(long nowMillis, long lastLoginMillis, TimeZone timeZone) {
        // last > now => invalid, hide
        if (lastLoginMillis > nowMillis) {
            return new TimeInfo(TimeKind.NONE, 0, null);
        }

        long diff = nowMillis - lastLoginMillis;

        if (diff < 60_000) {
            return new TimeInfo(TimeKind.JUST_NOW, 0, null);
        } else if (diff < 3_600_000) {
            return new TimeInfo(TimeKind.MINUTES, diff / 60_000, null);
        } else if (diff < 86_400_000) {
            return new TimeInfo(TimeKind.HOURS, diff / 3_600_000, null);
        } else {
            // Shows month and day only, two digits each. Locale.US keeps the digits ASCII, and the
            // zone decides which calendar day the instant falls on.
            DateFormat sdf = new SimpleDateFormat("MM-dd", Locale.US);
            sdf.setTimeZone(timeZone);
            return new TimeInfo(TimeKind.DATE, 0, sdf.format(new Date(lastLoginMillis)));
        }
    }

    /**
     * showLastLoginTime never passes NONE here. For NONE, the default branch would return the null
     * text.
     */
    private static String formatTimeText(Context context, TimeInfo timeInfo) {
        switch (timeInfo.kind) {
            case JUST_NOW:
                return ResourceUtils.getString(context, "R.string.ug_time_seconds_before");
            case MINUTES:
                return String
                        .format(ResourceUtils.getString(context, "R.string.ug_time_minutes_before"), timeInfo.value);
            case HOURS:
                return String
                        .format(ResourceUtils.getString(context, "R.string.ug_time_hours_before"), timeInfo.value);
            case DATE:
            default:
                return timeInfo.text;
        }
    }

    public static void showLastLoginTime(TextView tvLastLogin, Context context, long lastLoginMillis) {
        long nowMillis = System.currentTimeMillis();

        TimeInfo timeInfo = computeTimeInfo(nowMillis, lastLoginMillis, TimeZone.getDefault());

        if (timeInfo.kind == TimeKind.NONE) {
            tvLastLogin.setVisibility(View.GONE);
            return;
        }
        // Set explicitly because an earlier call on the same view may have left it GONE.
        tvLastLogin.setVisibility(View.VISIBLE);

        String timeText = formatTimeText(context, timeInfo);
        String text = String.format(ResourceUtils.getString(context, "R.string.ug_last_login_time"), timeText);
        tvLastLogin.setText(text);
    }
}
