package com.game.sdk.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The age brackets of the minors' pay limit, in cents: per order and per month. */
public class PayLimitRuleTest {

    @Test
    public void capsHoldUpToTheirBounds() {
        assertTrue(AgeLimitManager.isPaymentOverLimit(7, 1, 0));
        assertFalse(AgeLimitManager.isPaymentOverLimit(12, 5000, 15000));
        assertTrue(AgeLimitManager.isPaymentOverLimit(12, 5001, 0));
        assertTrue(AgeLimitManager.isPaymentOverLimit(15, 3000, 17001));
        assertFalse(AgeLimitManager.isPaymentOverLimit(16, 10000, 30000));
        assertTrue(AgeLimitManager.isPaymentOverLimit(17, 10001, 0));
        assertTrue(AgeLimitManager.isPaymentOverLimit(17, 100, 39901));
        assertFalse(AgeLimitManager.isPaymentOverLimit(18, 100000, 1000000));
    }
}
