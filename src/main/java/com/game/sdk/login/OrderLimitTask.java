/*
 * Runs checkPayRule on the UI thread with the new limit info and the order that started the query.
 */
package com.game.sdk.login;

class OrderLimitTask implements Runnable {

    final OrderLimitCallback orderCallback;

    final PayLimitInfo payLimit;

    OrderLimitTask(OrderLimitCallback orderCallback, PayLimitInfo payLimit) {
        this.orderCallback = orderCallback;
        this.payLimit = payLimit;
    }

    @Override
    public void run() {
        orderCallback.manager.checkPayRule(payLimit, orderCallback.order, new OrderLimitResultHandler(this));
    }
}
