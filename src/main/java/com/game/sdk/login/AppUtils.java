/*
 * Static helpers: reading a manifest meta-data value as text, masking a phone number, and starting
 * work on a new thread.
 */
package com.game.sdk.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;

/**
 * 全局的工具类
 */
public class AppUtils {
    /**
     * Any meta-data type is turned into text, so an integer 100 comes back as "100"; a missing key
     * or any exception gives "".
     */
    public static String getMetaData(Context ctx, String key){
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

            if (info != null && (info.metaData != null && info.metaData.containsKey(key))) {
                return ("" + info.metaData.get(key));
            }

            Log.e("XSDK", "get meta-data value failed. key is not exists:" + key);
        } catch (Exception e) {
            Log.e("XSDK", "get meta-data value failed with exception:" + e.getMessage(), e);
        }

        return "";
    }
    /**
     * 将手机号脱敏
     * @param phone  手机号
     */
    public static String maskPhone(String phone){

        // Null or empty input is returned unchanged.
        if(TextUtils.isEmpty(phone)) return phone;

        phone = phone.trim();
        // Keeps the first 3 and last 4 digits, for example "12345678901" becomes "123****8901"; a
        // value with fewer than 7 digits in a row has no match and is returned unchanged.
        return  phone.replaceAll("(\\d{3})\\d*(\\d{4})","$1****$2");
    }

    /**
     * 在后台执行一个方法
     */
    public static void runInBackground(Runnable runnable) {
        // Starts a new thread for every call, with no pooling.
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
