/*
 * Reads a device identifier for a SIM slot by trying several platform routes in turn, and returns
 * an empty string when all of them fail. getImei caches the first non-empty answer for slot 0 in a
 * static field.
 */
package com.game.sdk.login;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;

import java.lang.reflect.Method;

public class ImeiUtils {
    private static String imeiCache = "";

    /**
     * An empty result is not cached, so each call retries until one succeeds. An exception is
     * logged, and the current cache, possibly empty, is returned.
     */
    public static String getImei(Context context) {
        if (!TextUtils.isEmpty(imeiCache)) {
            return imeiCache;
        }
        try {
            imeiCache = getDefaultDeviceId(context);
        } catch (Exception ex) {
            Log.e("XSDK", "getIMEI cause exception:" + ex.getMessage(), ex);
        }
        return imeiCache;
    }

    public static String getDeviceIdForSlot(Context context, int slot) {
        String deviceId = getDeviceIdDirect(context, slot);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdReflect(context, slot);
        }
        return deviceId;
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection with "" as the default;
     * any failure also yields "".
     */
    private static String readSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            return (String) get.invoke(cls, new Object[]{key, ""});
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDefaultDeviceId(Context context) {
        return getImeiForSlot(context, 0);
    }

    /**
     * A null from the reflective call makes toString throw, and the Throwable catch turns that
     * into the empty string.
     */
    public static String getDeviceIdReflect(Context context, int slot) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Method getDeviceId = manager.getClass().getMethod("getDeviceId", int.class);
            return getDeviceId.invoke(manager, new Object[]{slot}).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * getDeviceId can return null here; getDeviceIdForSlot treats null like empty and falls
     * through to the reflective call.
     */
    public static String getDeviceIdDirect(Context context, int slot) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getDeviceId(slot);
            }
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getImeiForSlot(Context context, int slot) {
        String result = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // On API 26 and up, getImei(slot) is called reflectively; below that, the system
                // property is read and slot is ignored. A null or empty result, or any exception,
                // falls back to getDeviceIdForSlot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Method getImei = manager.getClass().getMethod("getImei", int.class);
                    result = (String) getImei.invoke(manager, new Object[]{slot});
                } else {
                    result = readSystemProperty("ril.gsm.imei");
                }
            }
        } catch (Exception ignored) {
        }
        return TextUtils.isEmpty(result) ? getDeviceIdForSlot(context, slot) : result;
    }
}
