/*
 * Stand-in for the Aliyun one-tap login SDK's page pre-load listener (not served by any registry
 * here); only the members this SDK calls.
 */
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String error);
}
