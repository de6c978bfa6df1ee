/*
 * Holds the payment-limit state from a server response. parseFrom fills it and the getters read it
 * back, while setLimitState lets a caller override the limited flag.
 */
package com.game.sdk.login;

import org.json.JSONException;
import org.json.JSONObject;

public class PayLimitInfo {
    /**
     * 是否限额
     */
    private boolean limitState;
    /**
     * 限制剩余时间（秒）
     */
    private long leftTimeSecs;
    /**
     * 是否节假日
     */
    private boolean holiday;
    /**
     * 月总支付
     */
    private Long monthTotalPay;

    public void setLimitState(boolean limit) {
        this.limitState = limit;
    }

    public long getLimitLeftSeconds() {
        return leftTimeSecs;
    }

    public boolean isLimited() {
        return limitState;
    }

    public void parseFrom(JSONObject json) throws JSONException {
        // limitState and holiday are true only for the value 1. A missing key reads as 0 and so as
        // false.
        this.limitState = json.optInt("limitState") == 1;
        this.leftTimeSecs = json.optLong("limitLeftTimeSecs", 0);
        this.holiday = json.optInt("holiday") == 1;
        // getLong throws JSONException when monthTotalPay is missing, after the fields above have
        // already been updated.
        this.monthTotalPay = json.getLong("monthTotalPay");
    }

    /**
     * 获取月总支付
     */
    public Long getMonthTotalPay() {
        return monthTotalPay;
    }

}
