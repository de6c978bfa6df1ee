/*
 * Stand-in for the Aliyun one-tap login SDK's auth page click listener (not served by any
 * registry here); only the members this SDK calls.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String json);
}
