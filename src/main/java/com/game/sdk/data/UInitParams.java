/*
 * Holds the three values given when the SDK is initialized: the game's appID, its appKey and a
 * requested screen orientation. They are set together in the constructor, then read or replaced
 * one by one through plain getters and setters.
 */
package com.game.sdk.data;

/**
 * SDK初始化参数
 */
public class UInitParams {
    /**
     * 初始化SDK时, 指定游戏的"appID".
     */
    private String appID;
    /**
     * 初始化SDK时, 指定游戏的"appKey".
     */
    private String appKey;

    /**
     * 初始化SDK时, 指定游戏的屏幕方向. See {@link #ORIENTATION_PORTRAIT} 与 {@link #ORIENTATION_LANDSCAPE}
     */
    private int orientation;
    
    /**
     * 请求竖屏
     */
    public final static int ORIENTATION_PORTRAIT = 1;
    /**
     * 请求横屏
     */
    public final static int ORIENTATION_LANDSCAPE = 2;


    /**
     * The orientation is stored exactly as passed. Nothing here checks it against
     * ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2), so any other int is kept unchanged.
     */
    public UInitParams(String appID, String appKey, int orientation) {
        super();
        this.appID = appID;
        this.appKey = appKey;
        this.orientation = orientation;
    }

    /**
     * 获取appID
     * */
    public String getAppID() {
        return appID;
    }

    /**
     * 获取appKey
     * */
    public String getAppKey() {
        return appKey;
    }

    /**
     * 获取游戏屏幕方向
     */
    public int getOrientation() {
        return orientation;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
