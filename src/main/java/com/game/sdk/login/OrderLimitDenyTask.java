/*
 * Reports false to the payment caller, whatever error made the query fail.
 */
package com.game.sdk.login;

class OrderLimitDenyTask implements Runnable {

    final OrderLimitCallback orderCallback;

    OrderLimitDenyTask(OrderLimitCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void run() {
        orderCallback.callback.onResult(false);
    }
}
