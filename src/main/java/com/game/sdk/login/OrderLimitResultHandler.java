/*
 * Passes checkPayRule's decision unchanged to the PayCallback given to checkOrderLimit.
 */
package com.game.sdk.login;

class OrderLimitResultHandler implements AgeLimitManager.PayCallback {

    final OrderLimitTask task;

    OrderLimitResultHandler(OrderLimitTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean result) {
        // 年龄限制信息判定充值结果
        task.orderCallback.callback.onResult(result);
    }
}
