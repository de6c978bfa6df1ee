/*
 * Stand-in for the TapTap SDK's result callback (not served by any registry here); only the
 * members this SDK calls.
 */
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onFail(TapTapException exception);
}
