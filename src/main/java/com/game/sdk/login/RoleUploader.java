/*
 * Posts one role's data to the role upload endpoint and reports the result to the given callback.
 * The callback must be non-null, because both branches call it without a check.
 */
package com.game.sdk.login;

import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.URoleData;

import org.json.JSONObject;

public class RoleUploader {
    public static void uploadRole(URoleData roleData, String userId, String token, String deviceId, final ResultCallback callback) {
        // A blank name, server name, vip or extra data is sent as an empty string, and a blank
        // level as "1"; numeric fields are sent as their decimal text.
        new ApiRequest.ApiRequestBuilder("/user/role/upload")
                .addParam("type", "" + roleData.getType())
                .addParam("uid", userId)
                .addParam("token", token)
                .addParam("serverID", roleData.getServerID())
                .addParam("roleID", roleData.getRoleID())
                .addParam("channelID", "" + GlobalConfig.getInstance().getSubChannel())
                .addParam("deviceID", deviceId)
                .addParam("roleName", TextUtils.isEmpty(roleData.getRoleName()) ? "" : roleData.getRoleName())
                .addParam("roleLevel", TextUtils.isEmpty(roleData.getRoleLevel()) ? "1" : roleData.getRoleLevel())
                .addParam("serverName", TextUtils.isEmpty(roleData.getServerName()) ? "" : roleData.getServerName())
                .addParam("vip", TextUtils.isEmpty(roleData.getVip()) ? "" : roleData.getVip())
                .addParam("createTime", "" + roleData.getCreateTime())
                .addParam("lastLevelUpTime", "" + roleData.getLastLevelUpTime())
                .addParam("extraData", !TextUtils.isEmpty(roleData.getExtraData()) ? roleData.getExtraData() : "")
                .build().post(new JsonCallback() {
            // The error code and message are passed through unchanged.
            public void onError(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }

            // The response body is ignored, and onSuccess always receives null.
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);
            }
        });
    }
}
