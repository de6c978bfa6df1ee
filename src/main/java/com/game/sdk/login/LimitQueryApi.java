/*
 * Queries a user's pay limits by posting uid and token and handing the reply's "data" object to
 * PayLimitInfo.parseFrom. Transport errors pass through unchanged. A missing data object or a
 * parse exception becomes failure code 4 with a fixed user-facing message, and the real cause goes
 * only to the log.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LimitQueryApi {

  public static void queryLimit(String uid, String token, final ResultCallback<PayLimitInfo> listener) {
    new ApiRequest.ApiRequestBuilder("/user/limit/query")
            .addParam("uid", "" + uid)
            .addParam("token", token)
            .build()
            .post(new JsonCallback() {
              @Override
              public void onError(int errorCode, String errorMessage) {
                listener.onFailure(errorCode, errorMessage);
              }

              @Override
              public void onSuccess(JSONObject response) {
                PayLimitInfo result = LimitQueryApi.parseLimitInfo(response);
                if (result != null) {
                  listener.onSuccess(result);
                } else {
                  Log.e("XSDK", "queryLimitInfo response parse failed");
                  listener.onFailure(4, "连接不上服务器，请检查网络后重试");
                }
              }
            });
  }

  /**
   * 解析限额数据
   *
   * @param json 返回的json文本数据
   * @return 返回解析出的限额
   */
  private static PayLimitInfo parseLimitInfo(JSONObject json) {
    try {
      JSONObject data = json.optJSONObject("data");
      if (data == null) {
        return null;
      }
      PayLimitInfo result = new PayLimitInfo();
      result.parseFrom(data);
      return result;
    } catch (JSONException e) {
      Log.e("XSDK", "parseResult failed. response parse failed with exception.", e);
      return null;
    }
  }
}
