package com.game.sdk.service.pay;

import com.game.sdk.data.UOrder;

/**
 * notify the outcome of a pay
 */
public interface IPayListener {

    /**
     * Invoked when the pay succeeded.
     *
     * @param order the paid order
     */
    void onPaySuccess(UOrder order);

    /**
     * Invoked on a pay failure.
     *
     * @param order the order, may be null when the params were invalid
     * @param msg the error description
     */
    void onPayFailed(UOrder order, String msg);

    /**
     * Invoked when the user canceled the pay.
     *
     * @param order the canceled order
     */
    void onPayCanceled(UOrder order);
}
