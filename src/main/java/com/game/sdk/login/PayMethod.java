/*
 * One pay method from the pay-info reply: its id, method key, display name, balance and discount.
 * Balance and discount can be set but have no getters, and all fields start at zero or null.
 */
package com.game.sdk.login;

public class PayMethod {
    private int id;
    private String method;
    private String name;
    private int balance;
    private int discount;

    public int getId() {
        return id;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }
}
