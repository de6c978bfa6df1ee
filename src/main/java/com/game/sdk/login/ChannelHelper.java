/*
 * Resolves the package's distribution channel id. getChannelId first asks the hume SDK through
 * reflection, so the app works without that SDK, then reads the vas.dolly channel, and falls back
 * to "0". getChannelIdAsInt reads only the vas.dolly value and turns it into a positive int, or 0.
 */
package com.game.sdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import java.lang.reflect.Method;

/**
 * 获取渠道号的帮助类
 */
public class ChannelHelper {

    /**
    * 将 channel_id 字符串解析为正整数，无效返回 0。
    */
    static int parseChannelId(String channelId) {
        if (channelId == null) return 0;
        try {
            // Examples: " 12 " gives 12; "-3", "0" and "abc" all give 0.
            int n = Integer.parseInt(channelId.trim());
            return n > 0 ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 反射获取抖音 hume 渠道号。sdk 未集成返回 null。
     */
    private static String getHumeChannel(Context ctx) {
        try {
            // Looked up by name, so the class can be absent; that case is logged and gives null.
            Class<?> hume = Class.forName("com.bytedance.hume.readapk.HumeSDK");
            Method m = hume.getDeclaredMethod("getChannel", Context.class);
            Object result = m.invoke(null, ctx);
            Log.d("XSDK", "fetched douyin hume_channel_id:" + result);
            return (String) result;
        } catch (ClassNotFoundException e) {
            Log.d("XSDK", "douyin hume sdk not present. skip douyin hume_channel_id. class not found:" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.warnWithCause("XSDK", e.getMessage(),e);
            return null;
        }
    }

    public static String getChannelId(Context ctx) {
        // 1. 抖音 hume 渠道号（优先）
        String humeChannel = getHumeChannel(ctx);
        // The literal text "null", in any case, counts as no channel, like null or empty.
        if (!TextUtils.isEmpty(humeChannel) && !"null".equalsIgnoreCase(humeChannel)) {
            return humeChannel;
        }

        // 2. vas.dolly 渠道号
        String vasChannel = getVasDollyChannel(ctx);
        if (!TextUtils.isEmpty(vasChannel)) {
            return vasChannel;
        }

        // 3. 兜底
        return "0";
    }

    public static int getChannelIdAsInt(Context ctx){
        // Ignores the hume channel that getChannelId prefers, so the two methods can disagree.
        return parseChannelId(getVasDollyChannel(ctx));
    }

    /**
     * 通过 vas.dolly 工具获取渠道号
     */
    private static String getVasDollyChannel(Context ctx) {
        // A null context gives null, which parseChannelId turns into 0.
        if (ctx == null) return null;
        String channel = ChannelReaderUtil.getChannel(ctx);
        Log.d("XSDK", "fetched vas dolly channel_id:" + channel);
        return channel;
    }

}
