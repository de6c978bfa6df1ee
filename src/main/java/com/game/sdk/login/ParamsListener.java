package com.game.sdk.login;

import android.content.Context;

import com.game.sdk.data.UParams;

/**
 * 参数回调接口
 */
public interface ParamsListener {
    /**
     * 回调参数
     *
     * @param uParams 参数信息
     */
    void onConfigured(Context context, UParams uParams);
}
