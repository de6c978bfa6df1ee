/*
 * Mutable holder for the device facts sent to the server at init: device id, OAID, IMEI, MAC,
 * ANDROID_ID, device type, OS type and version, screen size and language. It only stores and
 * returns values and does no checking.
 */
package com.game.sdk.login;

/**
 * 设备信息
 */
public class DeviceInfo {

    /**
     * Starts at 1, so getOsType returns 1 until setOsType is called. Every other field is null
     * until set.
     */
    private int osType = 1;
    private String oaid;
    private String osVersion;
    private String deviceId;
    private String screenHeight;
    private String androidId;
    private String screenWidth;

    private String mac;
    private String deviceType;
    private String imei;
    private String language;

    public String getAndroidId() {
        return this.androidId;
    }

    /**
     * Any int is accepted; no range is enforced.
     */
    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getImei() {
        return imei;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getOsType() {
        return this.osType;
    }

    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getScreenHeight() {
        return screenHeight;
    }

    public String getScreenWidth() {
        return screenWidth;
    }
}
