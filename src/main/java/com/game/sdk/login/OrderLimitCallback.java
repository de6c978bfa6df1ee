/*
 * Receives the pre-payment limit query and moves to the UI thread through the activity directly,
 * not through uiRunner. Any failure denies the payment; success runs the age rules.
 */
package com.game.sdk.login;

import com.game.sdk.data.UOrder;

class OrderLimitCallback implements ResultCallback<PayLimitInfo> {

    final AgeLimitManager manager;

    final UOrder order;

    final AgeLimitManager.PayCallback callback;

    OrderLimitCallback(AgeLimitManager manager, UOrder order, AgeLimitManager.PayCallback callback) {
        this.manager = manager;
        this.order = order;
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, String msg) {
        // 请求失败 默认不允许充值.
        manager.activity.runOnUiThread(new OrderLimitDenyTask(this));
    }

    @Override
    public void onSuccess(final PayLimitInfo result) {
        manager.activity.runOnUiThread(new OrderLimitTask(this, result));
    }
}
