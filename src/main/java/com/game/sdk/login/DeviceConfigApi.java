/*
 * Sends device details to two endpoints and turns the reply into a LoginState. buildDeviceRequest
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
    private static JsonCallback createResponseHandler(final String path, final ResultCallback<LoginState> callback) {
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

    public static void fetchDeviceConfig(final DeviceInfo deviceInfo, final ResultCallback<LoginState> callback) {
        ApiRequest request = buildDeviceRequest("/user/device/config", deviceInfo);
        request.post(createResponseHandler("user/device/config", callback));
    }

    /**
     * Absent keys become empty strings or 0. A missing version object gives a null auth entry, and
     * the config object is handed to LoginConfig.fromJson even when it is absent.
     */
    private static LoginState parseConfig(JSONObject object) {
        LoginState state = new LoginState();
        state.setAccount(object.optString("kefuQQ", ""));
        state.setPhone(object.optString("userCenterURL", ""));
        state.setEmail(object.optString("userProtocolURL", ""));
        state.setToken(object.optString("privacyProtocolURL", ""));
        state.setCode(object.optInt("channelID", 0));
        state.setAuth(parseVersion(object.optJSONObject("version")));
        state.setState(LoginConfig.fromJson(object.optJSONObject("config")));
        return state;
    }

    public static void initDevice(final DeviceInfo deviceInfo, final ResultCallback<LoginState> callback) {
        ApiRequest request = buildDeviceRequest("/user/device/init", deviceInfo);
        request.post(createResponseHandler("user/init", callback));
    }

    /**
     * Returns null when the reply has no version object; otherwise forceUpdate is stored as an int
     * that defaults to 0.
     */
    private static LoginState.AuthInfo parseVersion(JSONObject object) {
        if (null == object) {
            return null;
        }

        LoginState.AuthInfo version = new LoginState.AuthInfo();
        version.setUid(object.optInt("versionCode", 0));
        version.setRealName(object.optString("versionName", ""));
        version.setIdCard(object.optString("url", ""));
        version.setVerified(object.optInt("forceUpdate", 0));
        version.setPhone(object.optString("versionDesc", ""));
        return version;
    }

}
