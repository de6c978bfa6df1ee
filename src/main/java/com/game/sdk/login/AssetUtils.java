/*
 * Reads bundled asset files and package metadata, logging each failure and returning a fallback
 * value instead of throwing. loadAssetProperties parses a properties asset into a trimmed map,
 * readAssetText joins an asset's lines into one string, and getVersionCode reads an installed
 * package's version code on old and new API levels. The three methods share no state and can be
 * called in any order.
 */
package com.game.sdk.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AssetUtils {

    /**
     * 获取apk中的配置文件里的值
     */
    public static Map<String, String> loadAssetProperties(Context context, String fileName) {
        try {
            //解析assets文件夹中的配置文件
            Properties pro = new Properties();
            // The properties asset is decoded as UTF-8 explicitly, so non-ASCII values survive.
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(fileName), "UTF-8")) {
                pro.load(reader);
            }
            Map<String, String> configMap = new HashMap<String, String>();
            for (Map.Entry<Object, Object> entry : pro.entrySet()) {
                //解析到config集合中
                String key = entry.getKey().toString().trim();
                String value = entry.getValue().toString().trim();
                if (!configMap.containsKey(key)) {
                    configMap.put(key, value);
                }
            }
            return configMap;
        } catch (Exception e) {
            Log.e("XSDK", "getAssetPropConfig failed. file:" + fileName, e);
        }
        // Any failure yields an empty mutable map, never null, so callers can look up keys without
        // a null check.
        return new HashMap<String, String>();
    }

    public static long getVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            if (pkg != null) {
                // getLongVersionCode exists from API 28; older devices read the int versionCode
                // field instead.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("XSDK", "getVersionCode failed. package not found:" + packageName, e);
        }
        // 0 covers an empty package name, a package that is not installed, and a null PackageInfo.
        return 0;
    }

    public static String readAssetText(Context context, String assetPath) {
        String result = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // Unlike loadAssetProperties, this reader uses the platform default charset.
            isr = new InputStreamReader(context.getAssets().open(assetPath));
            br = new BufferedReader(isr);
            String line;
            final StringBuilder strBuilder = new StringBuilder();
            // readLine drops line terminators and the lines are appended with nothing between
            // them, so "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                strBuilder.append(line);
            }
            result = strBuilder.toString();
        } catch (Exception e) {
            Log.e("XSDK", "loadAssetFile failed." + assetPath, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e("XSDK", "loadAssetFile close buffered reader failed." + assetPath, e);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    Log.e("XSDK", "loadAssetFile close stream reader failed." + assetPath, e);
                }
            }
        }
        // null when the asset cannot be opened or read; "" for an empty asset.
        return result;
    }
}
