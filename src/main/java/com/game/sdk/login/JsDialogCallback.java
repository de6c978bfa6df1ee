/*
 * Callback that receives a JavaScript dialog's message and its JsResult.
 */
package com.game.sdk.login;

import android.webkit.JsResult;

public interface JsDialogCallback {
    /**
     * JS 对话框回调
     */
    void onJsDialog(String message, JsResult result);
}
