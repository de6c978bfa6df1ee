/*
 * Mutable holder for an order query's reply: status code, platform order id and order id; only the
 * status has a getter here.
 */
package com.game.sdk.login;

public class OrderStatus {

    private int status;
    private String platformOrderId;
    private String orderId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPlatformOrderId(String platformOrderId) {
        this.platformOrderId = platformOrderId;
    }

}
