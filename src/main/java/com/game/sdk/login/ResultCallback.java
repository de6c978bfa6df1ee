/*
 * Generic success-or-failure callback used by the SDK's server calls; implementers provide
 * onSuccess and onFailure.
 */
package com.game.sdk.login;

import org.json.JSONObject;

/**
 * 通用回调接口 - 成功/失败回调
 *
 * @param <T> 成功时返回的数据类型
 */
public interface ResultCallback<T> {
    /**
     * 成功回调
     *
     * @param data 返回的数据
     */
    void onSuccess(T data);

    /**
     * 失败回调
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    void onFailure(int errCode, String errMsg);

    /**
     * 失败回调 带有原始响应体
     *
     * @param errCode   错误码
     * @param errMsg    错误信息
     * @param rawEntity 服务器返回的原始数据
     */
    default void onFailureWithResponse(int errCode, String errMsg, JSONObject rawEntity) {
        // Forwards the code and message to onFailure and drops rawEntity. Override this method to
        // use the raw server body.
        this.onFailure(errCode, errMsg);
    }
}
