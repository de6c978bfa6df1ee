/*
 * Stand-in for the Aliyun one-tap login SDK's token listener (not served by any registry here);
 * only the members this SDK calls.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
