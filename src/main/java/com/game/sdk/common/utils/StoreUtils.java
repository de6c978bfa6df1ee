/*
 * Wraps one app-private SharedPreferences file for simple typed reads and synchronous writes. The
 * handle is opened once and cached in a static field, and every write uses commit, so it has
 * finished when the method returns.
 */
package com.game.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class StoreUtils {

    /**
     * Set on the first getPrefs call and never cleared, so Contexts passed in later calls are not
     * used to reopen the file.
     */
    private static SharedPreferences prefs;

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            // The file name is the package name plus an _preferences suffix, opened in private
            // mode.
            prefs = context
                    .getSharedPreferences(context.getPackageName() + "_preferences",
                            Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }



    public static boolean removeKey(Context context, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        return editor.commit();
    }


    public static boolean commitString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static void removeNonEmpty(Context context, String key) {
        if(TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.commit();
    }



    public static String getString(Context context, String key) {
        // A missing key reads as the empty string, so an absent key and a stored empty value look
        // the same.
        return getPrefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // Does nothing when either key or value is empty, so this cannot store an empty string;
        // commitString has no such check.
        if(TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();
    }


}
