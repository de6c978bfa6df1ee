/*
 * Posts a request to "/user/kefu" and parses the "data" object of the reply into a ServiceContact.
 * The caller's callback then receives either the contact or an error code and message.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KefuLoader {

    public static void fetchKefuInfo(final ResultCallback<ServiceContact> callback) {

        ApiRequest.ApiRequestBuilder requestBuilder = new ApiRequest.ApiRequestBuilder("/user/kefu");
        requestBuilder.build().post(new JsonCallback() {
            @Override
            public void onError(int code, String message) {
                // Request errors are passed to the caller unchanged.
                callback.onFailure(code, message);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                ServiceContact contact = parseKefuInfo(responseJson);
                if(contact != null) {
                    callback.onSuccess(contact);
                } else {
                    Log.e("XSDK", "get kefu info response parse failed");
                    // A reply that cannot be parsed is reported as code 4 with the same message
                    // the user sees for a network failure.
                    callback.onFailure(4, "连接不上服务器，请检查网络后重试");
                }
            }
        });
    }

    /**
     * Returns null when "data" is absent or not an object, or when parseFrom throws JSONException.
     */
    private static ServiceContact parseKefuInfo(JSONObject responseJson) {
        try {
            JSONObject data = responseJson.optJSONObject("data");
            if(data == null) {
                return null;
            }
            ServiceContact contact = new ServiceContact();
            contact.parseFrom(data);

            return contact;
        } catch (JSONException e) {
            Log.e("XSDK", "parseKefuResult failed. response parse failed with exception.", e);
        }
        return null;
    }
}
