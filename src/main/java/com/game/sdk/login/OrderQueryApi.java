/*
 * Asks the server for the status of one coin order. queryOrderStatus posts uid and orderID to the
 * order status path and converts the response's data object into an OrderStatus for the caller.
 * Transport errors pass through to onFailure unchanged, and a response that cannot be read is
 * reported as failure code 3.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单查询 API，查询订单状态
 */
public class OrderQueryApi {
    public static void queryOrderStatus(String uid, String orderId,
                                        ResultCallback<OrderStatus> callback) {
        new ApiRequest.ApiRequestBuilder("/user/center/coin/status")
                .addParam("uid", uid)
                .addParam("orderID", orderId)
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        callback.onFailure(errCode, errMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try {
                            JSONObject data = jsonResponse.optJSONObject("data");
                            if (data == null) {
                                callback.onFailure(3, "queryOrder failed. response parse failed");
                                return;
                            }

                            // orderID is required, since getString throws and lands in the catch.
                            // platformOrderID defaults to an empty string and status defaults to 0.
                            OrderStatus result = new OrderStatus();
                            result.setOrderId(data.getString("orderID"));
                            result.setPlatformOrderId(data.optString("platformOrderID", ""));
                            result.setStatus(data.optInt("status", 0));
                            callback.onSuccess(result);

                        } catch (JSONException e) {
                            Log.e("XSDK", "queryOrder failed. response parse failed with exception.", e);
                            callback.onFailure(3, "queryOrder failed. response parse failed");
                        }
                    }
                });
    }
}
