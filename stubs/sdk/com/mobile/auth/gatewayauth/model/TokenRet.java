/*
 * Stand-in for the Aliyun one-tap login SDK's token result (not served by any registry here); only
 * the members this SDK calls. Missing fields read as "", so getCode never returns null.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONObject;

public class TokenRet {
    private String code = "";
    private String token = "";

    public static TokenRet fromJson(String json) {
        TokenRet ret = new TokenRet();
        try {
            JSONObject object = new JSONObject(json);
            ret.code = object.optString("code");
            ret.token = object.optString("token");
        } catch (Exception e) {
            // Not a JSON object: an empty result.
        }
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
