/*
 * Calls three order endpoints of the SDK backend: creating an order, fetching pay methods with the
 * coin balance, and querying an order's state. Each method builds a form request with
 * ApiRequest.ApiRequestBuilder and posts it. It then maps the reply's "data" object into a small
 * holder and hands it to the caller's ResultCallback. Transport errors pass through with their
 * own code and message. A missing "data" object, or a required field that fails to parse, is
 * reported as code 3 for create and query and as code 4 for pay info. Nothing is kept between
 * calls.
 */
package com.game.sdk.login;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderApi {

  /**
   * Every value is sent as a string; numbers are joined with "", so a price of 600 goes out as
   * "600". coin and costPrice come from the arguments, not from the order. The reply's orderID,
   * productID, realProductID, orderData, payType and payProvider are mapped into an OrderResult.
   */
  public static void createOrder(UOrder order, String uid, String deviceId, long coin, long costPrice, final ResultCallback<OrderResult> callback) {
    new ApiRequest.ApiRequestBuilder("/order/create")
            .addParam("uid", uid)
            .addParam("channelID", GlobalConfig.getInstance().getSubChannel() + "")
            .addParam("deviceID", deviceId)
            .addParam("payType", order.getPayType() + "")
            .addParam("orderType", order.getOrderType() + "")
            .addParam("cpOrderID", order.getCpOrderID())
            .addParam("extra", order.getExtra())
            .addParam("payNotifyUrl", order.getPayNotifyUrl())
            .addParam("price", order.getPrice() + "")
            .addParam("costCoinNum", coin + "")
            .addParam("costPrice", costPrice + "")
            .addParam("currency", order.getCurrency())
            .addParam("productID", order.getProductID())
            .addParam("productName", order.getProductName())
            .addParam("productDesc", order.getProductDesc())
            .addParam("roleID", order.getRoleID())
            .addParam("roleName", order.getRoleName())
            .addParam("roleLevel", order.getRoleLevel())
            .addParam("serverID", order.getServerID())
            .addParam("serverName", order.getServerName())
            .addParam("vip", order.getVip())
            .build()
            .post(new JsonCallback() {
              @Override
              public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
              }

              @Override
              public void onSuccess(JSONObject response) {
                try {
                  JSONObject data = response.optJSONObject("data");
                  if (data == null) {
                    callback.onFailure(3, "createOrder failed. response parse failed");
                    return;
                  }
                  OrderResult result = new OrderResult();
                  // orderID and productID use getString, so a reply missing either throws
                  // JSONException and ends in failure code 3; the fields after them fall back to
                  // defaults instead.
                  result.setOrderId(data.getString("orderID"));
                  result.setProductId(data.getString("productID"));
                  result.setRealProductId(data.optString("realProductID", ""));
                  result.setOrderData(data.optString("orderData"));
                  // A reply without payType keeps the order's own pay type, and payProvider falls
                  // back to "direct".
                  result.setPayType(data.optInt("payType", order.getPayType()));
                  result.setPayProvider(data.optString("payProvider", Constants.PayProvider.DIRECT));
                  callback.onSuccess(result);
                } catch (JSONException e) {
                  Log.e("XSDK", "createOrder failed. response parse failed with exception.", e);
                  callback.onFailure(3, "createOrder failed. response parse failed");
                }
              }
            });
  }

  /**
   * The platform parameter is always "1". All parsing is left to parsePayMethods, and its null
   * result, for a missing data object, a discount that is not a number or a malformed method entry,
   * becomes failure code 4.
   */
  public static void getPayInfo(String uid, ResultCallback<PayMethodInfo> callback) {
    new ApiRequest.ApiRequestBuilder("/order/payInfo")
            .addParam("uid", uid)
            .addParam("platform", "1")
            .build()
            .post(new JsonCallback() {

              @Override
              public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
              }

              @Override
              public void onSuccess(JSONObject response) {
                PayMethodInfo result = OrderApi.parsePayMethods(response);
                if (result != null) {
                  callback.onSuccess(result);
                } else {
                  callback.onFailure(4, "getPayMethods response parse failed");
                }
              }
            });
  }

  public static void queryOrder(String uid, String orderId, final ResultCallback<OrderStatus> callback) {
    new ApiRequest.ApiRequestBuilder("/order/query")
            .addParam("uid", uid)
            .addParam("orderID", orderId)
            .build()
            .post(new JsonCallback() {
              @Override
              public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
              }

              @Override
              public void onSuccess(JSONObject response) {
                try {
                  JSONObject data = response.optJSONObject("data");
                  if (data == null) {
                    callback.onFailure(3, "queryOrder failed. response parse failed");
                    return;
                  }
                  OrderStatus result = new OrderStatus();
                  // Only orderID is required; platformOrderID is empty by default and status is 0
                  // by default.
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

  /**
   * Returns null when "data" is absent, when discount is not a number or when any method entry
   * lacks id, name or method. A reply with no methods still returns a holder, but its methods list
   * is never set.
   */
  private static PayMethodInfo parsePayMethods(JSONObject response) {
    try {
      JSONObject data = response.optJSONObject("data");
      if (data == null) {
        return null;
      }
      PayMethodInfo result = new PayMethodInfo();
      result.setCoin(data.optLong("coin", 0));
      // discount is read as text with a default of "10" and then parsed, so "8.5" becomes 8.5f.
      result.setDiscount(Float.parseFloat(data.optString("discount", "10")));
      JSONArray methods = data.optJSONArray("methods");
      if (methods == null || methods.length() == 0) {
        return result;
      }

      List<PayMethod> list = new ArrayList<>();
      for (int i = 0; i < methods.length(); i++) {
        JSONObject item = methods.getJSONObject(i);
        PayMethod payMethod = new PayMethod();
        // Each entry's id, name, method, discount and balance are copied as they are; the last
        // two default to 0.
        payMethod.setId(item.getInt("id"));
        payMethod.setName(item.getString("name"));
        payMethod.setMethod(item.getString("method"));
        payMethod.setDiscount(item.optInt("discount", 0));
        payMethod.setBalance(item.optInt("balance", 0));
        list.add(payMethod);
      }
      result.setMethods(list);
      return result;
    } catch (JSONException | NumberFormatException e) {
      Log.e("XSDK", "parsePayMethodsResult failed. response parse failed with exception.", e);
      return null;
    }
  }
}
