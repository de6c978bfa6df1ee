/*
 * Pixel and dp helpers built on the system DisplayMetrics. The conversions fall back to the raw
 * value if the density cannot be read.
 */
package com.game.sdk.login;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // When no WindowManager is returned, the metrics are never filled, and their unset height
        // is what gets returned.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics.heightPixels;

    }

    public static int dpToPx(Context context, float dp) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncation rounds the result: 10dp at density 2.75 gives 27.5 +
            // 0.5 = 28.
            return (int) (dp * scale + 0.5f);
        } catch (Exception e) {
        }
        return (int) dp;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics.widthPixels;
    }

    public static int pxToDp(Context context, float px) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            // The same rounding in reverse: 28px at density 2.75 gives 10.18 + 0.5, which
            // truncates to 10.
            return (int) (px / scale + 0.5f);
        } catch (Exception e) {
        }
        return (int) px;
    }

}
