/*
 * Stand-in for the Aliyun one-tap login SDK's result codes (not served by any registry here); only
 * the codes the stand-in PhoneNumberAuthHelper answers with.
 */
package com.mobile.auth.gatewayauth;

public class ResultCode {
    public static final String CODE_GET_TOKEN_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_ERROR_NO_SIM_FAIL = "600007";
    public static final String CODE_ERROR_ANALYZE_SDK_INFO = "600017";
}
