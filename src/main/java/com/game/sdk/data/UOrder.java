/*
 * Describes one purchase as the game builds it: product, price, the role buying it and the values
 * passed through to the pay notify. It is handed to PayActivity as an Intent extra, so it is
 * Serializable. The order result from the server is attached after the order is created and is
 * not serialized.
 */
package com.game.sdk.data;

import com.game.sdk.login.OrderResult;

import java.io.Serializable;

/**
 * 支付订单参数
 */
public class UOrder implements Serializable {

    /**
     * The fixed id lets older serialized copies still be read after fields are added; a field
     * absent from the stream is left at its Java default, so price would then be null rather than
     * 0.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 商品价格, 单位: 分
     */
    private Integer price = 0;
    /**
     * Both ints are 0 until set, and neither setter checks the value against any range.
     */
    private int payType;
    private int orderType;
    /**
     * Every String field below is null until its setter is called; nothing here trims or checks
     * them.
     */
    private String cpOrderID;
    private String extra;
    private String payNotifyUrl;
    private String currency;
    private String productID;
    private String productName;
    private String productDesc;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String vip;

    /**
     * 服务端创建订单的结果, 下单成功后设置
     */
    private transient OrderResult orderResult;

    /**
     * The order starts with price 0 and every other field unset, and is filled one setter at a
     * time, so nothing here ensures that the needed values are present.
     */
    public UOrder() {
    }

    public Integer getPrice() {
        return price;
    }

    /**
     * Null is accepted and replaces the default 0, so code that unboxes getPrice has to allow for
     * it; 6.00 in the currency's main unit is stored as 600.
     */
    public void setPrice(Integer price) {
        this.price = price;
    }

    public int getPayType() {
        return payType;
    }

    /**
     * Any int is kept as given, negative values included.
     */
    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Like roleLevel, vip is kept as text, so whatever form the game sets is passed on unchanged.
     */
    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    /**
     * The setter keeps the reference it is given. A copy of the order read back from an Intent
     * extra has orderResult null, so the result is only present on the instance it was set on.
     */
    public void setOrderResult(OrderResult orderResult) {
        this.orderResult = orderResult;
    }
}
