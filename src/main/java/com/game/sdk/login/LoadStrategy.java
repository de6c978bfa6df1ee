/*
 * Maps three flags to a WebView load mode without side effects; forceRebuild wins over everything,
 * and reuse needs both a loaded page and a matching origin.
 */
package com.game.sdk.login;

/**
 * WebView 加载策略:纯决策(无副作用)。
 * 根据 forceRebuild / pageLoaded / originMatched 决定重建、复用或重载。
 */
public final class LoadStrategy {

    public enum LoadMode {
        /** 销毁旧 WebView 重建后加载 */
        REBUILD,
        /** 仅重新加载 URL,不销毁 WebView */
        RELOAD,
        /** 保留 WebView 直接复用 */
        REUSE
    }

    /**
     * 字符串校验:仅當传入值是字面量 {@code "true"} 时记为真。
     */
    public static boolean isTrueString(String value) {
        return "true".equals(value);
    }

    public static LoadMode chooseLoadMode(boolean forceRebuild, boolean pageLoaded, boolean originMatched) {
        if (forceRebuild) {
            return LoadMode.REBUILD;
        }
        // E.g. (false, true, false) and (false, false, true) both give RELOAD.
        if (pageLoaded && originMatched) {
            return LoadMode.REUSE;
        }
        return LoadMode.RELOAD;
    }
}
