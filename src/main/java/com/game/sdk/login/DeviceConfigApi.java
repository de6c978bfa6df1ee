/*
 * Sends device details to two endpoints and turns the reply into a RemoteConfig. buildDeviceRequest
 * copies DeviceInfo fields plus the sub-channel id into an ApiRequest, and the request is posted.
 * The handler from createResponseHandler then reads the data object through parseConfig and
 * parseVersion before calling the ResultCallback. initDevice and fetchDeviceConfig follow the same
 * path and differ only in endpoint and error label.
 */
package com.game.sdk.login;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;

import org.json.JSONObject;

/**
 * 设备配置接口（init / config）请求构建。
 */
public class DeviceConfigApi {

    /**
     * Each server key takes the DeviceInfo getter of the same name (deviceID from getDeviceId, oaid
     * from getOaid and so on); channelID comes from GlobalConfig instead.
     */
    private static ApiRequest buildDeviceRequest(String path, DeviceInfo deviceInfo) {
        return new ApiRequest.ApiRequestBuilder(path)
                .addParam("deviceID", deviceInfo.getDeviceId())
                .addParam("oaid", deviceInfo.getOaid())
                .addParam("imei", deviceInfo.getImei())
                .addParam("mac", deviceInfo.getMac())
                .addParam("androidID", deviceInfo.getAndroidId())
                .addParam("deviceType", deviceInfo.getDeviceType())
                .addParam("osType", deviceInfo.getOsType() + "")
                .addParam("osVersion", deviceInfo.getOsVersion())
                .addParam("screenHeight", deviceInfo.getScreenHeight())
                .addParam("screenWidth", deviceInfo.getScreenWidth())
                .addParam("language", deviceInfo.getLanguage())
                .addParam("channelID", GlobalConfig.getInstance().getSubChannel() + "").build();
    }

    /**
     * The path argument is used only in error messages. A reply without a data object and any
     * exception while parsing it both report code 3, so callers cannot tell them apart by code.
     */
    private static JsonCallback createResponseHandler(final String path, final ResultCallback<RemoteConfig> callback) {
        return new JsonCallback() {

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    JSONObject data = object.optJSONObject("data");
                    if (null == data) {
                        // 返回数据解析出错
                        callback.onFailure(3, path + " failed. response parse failed");
                        return;
                    }
                    callback.onSuccess(parseConfig(data));
                } catch (Exception e) {
                    Log.e("XSDK", path + " failed. response parse failed with exception.", e);
                    callback.onFailure(3, path + " failed. response parse failed");
                }
            }
        };
    }

    public static void fetchDeviceConfig(final DeviceInfo deviceInfo, final ResultCallback<RemoteConfig> callback) {
        ApiRequest request = buildDeviceRequest("/user/device/config", deviceInfo);
        request.post(createResponseHandler("user/device/config", callback));
    }

    /**
     * Absent keys become empty strings or 0. A missing version object gives a null version, and the
     * config object is handed to LoginConfig.fromJson even when it is absent.
     */
    private static RemoteConfig parseConfig(JSONObject object) {
        RemoteConfig config = new RemoteConfig();
        config.setKefuQq(object.optString("kefuQQ", ""));
        config.setUserCenterUrl(object.optString("userCenterURL", ""));
        config.setUserProtocolUrl(object.optString("userProtocolURL", ""));
        config.setPrivacyProtocolUrl(object.optString("privacyProtocolURL", ""));
        config.setChannelId(object.optInt("channelID", 0));
        config.setVersion(parseVersion(object.optJSONObject("version")));
        config.setConfig(LoginConfig.fromJson(object.optJSONObject("config")));
        return config;
    }

    public static void initDevice(final DeviceInfo deviceInfo, final ResultCallback<RemoteConfig> callback) {
        ApiRequest request = buildDeviceRequest("/user/device/init", deviceInfo);
        request.post(createResponseHandler("user/init", callback));
    }

    /**
     * Returns null when the reply has no version object; otherwise forceUpdate is stored as an int
     * that defaults to 0.
     */
    private static RemoteConfig.VersionInfo parseVersion(JSONObject object) {
        if (null == object) {
            return null;
        }

        RemoteConfig.VersionInfo version = new RemoteConfig.VersionInfo();
        version.setVersionCode(object.optInt("versionCode", 0));
        version.setVersionName(object.optString("versionName", ""));
        version.setUrl(object.optString("url", ""));
        version.setForceUpdate(object.optInt("forceUpdate", 0));
        version.setVersionDesc(object.optString("versionDesc", ""));
        return version;
    }

}
