/*
 * Provides a lasting device id, plus screen size helpers and an app install check. getDeviceId
 * looks first in a static cache, then in StoreUtils under ug_device_id, then derives an id from
 * ANDROID_ID, and only then generates a random one. resolveDeviceId keeps that priority and
 * reports where a new id came from, so only new ids are written back.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.StoreUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdUtils {

    private static String cachedDeviceId;

    /**
     * 获取手机屏幕宽度
     */
    public static int getScreenWidth(Activity context) {
        DisplayMetrics metric = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels; // 屏幕宽度（像素）
    }

    /**
     * 获取手机屏幕高度
     */
    public static int getScreenHeight(Activity context) {
        DisplayMetrics metric = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels; // 屏幕高度（像素）
    }

    public static String getDeviceId(final Context context) {
        if (cachedDeviceId != null && cachedDeviceId.length() > 0) {
            return cachedDeviceId;
        }

        String storedId = StoreUtils.getString(context, "ug_device_id");
        String androidId = null;
        // ANDROID_ID is read only when nothing is stored, so a stored id always wins even if
        // ANDROID_ID changes.
        if (storedId == null || storedId.length() <= 0) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        DeviceIdResult result = resolveDeviceId(storedId, androidId, new IdGenerator() {
            @Override
            public String next() {
                return UUID.randomUUID().toString().replace("-", "");
            }
        });
        cachedDeviceId = result.id;
        // A null source means the stored id was reused, so nothing is written back.
        if (result.source != null) {
            Log.d("XSDK", "deviceID source: " + result.source);
            StoreUtils.putString(context, "ug_device_id", cachedDeviceId);
        }
        return cachedDeviceId;
    }

    static DeviceIdResult resolveDeviceId(String storedId, String androidId, IdGenerator generator) {
        if (storedId != null && storedId.length() > 0) {
            return new DeviceIdResult(storedId, null);
        }

        if (androidId != null && androidId.length() > 0) {
            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always maps to the same
            // 32-hex-digit id once the hyphens are stripped.
            UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            String deviceId = uuid.toString().replace("-", "");
            return new DeviceIdResult(deviceId, "androidId");
        }

        return new DeviceIdResult(generator.next(), "random");
    }

    /**
     * Takes the device for a simulator: returns true only when neither Alipay nor WeChat is
     * reported installed.
     */
    public static boolean isSimulator(Context context) {
        return !AppInstallChecker.isAlipayInstalled(context) && !AppInstallChecker.isWeChatInstalled(context);
    }

    /**
     * Lets the caller supply the random fallback that resolveDeviceId uses last.
     */
    interface IdGenerator {
        String next();
    }

    static final class DeviceIdResult {
        final String id;
        final String source;

        DeviceIdResult(String id, String source) {
            this.id = id;
            this.source = source;
        }
    }
}
