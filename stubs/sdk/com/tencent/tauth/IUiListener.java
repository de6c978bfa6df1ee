/*
 * Stand-in for the QQ SDK's result listener (not served by any registry here); only the members
 * this SDK calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
