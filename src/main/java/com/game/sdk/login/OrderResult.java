/*
 * Plain holder for the server's reply to creating an order: order id, pay provider, pay type, the
 * order data handed to the pay route, product id and real product id. The product ids can be set
 * but have no getter here, and the pay type stays 0 until set.
 */
package com.game.sdk.login;

public class OrderResult {
    private String orderId;

    private String payProvider;

    private int payType;
    private String orderData;
    private String productId;
    private String realProductId;

    public String getOrderData() {
        return orderData;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderData(String orderData) {
        this.orderData = orderData;
    }

    public String getPayProvider() {
        return payProvider;
    }

    public void setPayProvider(String payProvider) {
        this.payProvider = payProvider;
    }

    public int getPayType() {
        return payType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRealProductId(String realProductId) {
        this.realProductId = realProductId;
    }
}
