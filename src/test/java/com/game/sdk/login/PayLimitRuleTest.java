package com.game.sdk.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The age brackets of the minors' pay limit, in cents: per order and per month, at their bounds
 * (MinorPayLimitTest and AgeLimitTest take a child under 8 and an order over the cap at 12).
 */
public class PayLimitRuleTest {

    @Test
    public void capsHoldUpToTheirBounds() {
        assertFalse(AgeLimitManager.isPaymentOverLimit(12, 5000, 15000));
        assertTrue(AgeLimitManager.isPaymentOverLimit(15, 3000, 17001));
        assertFalse(AgeLimitManager.isPaymentOverLimit(16, 10000, 30000));
        assertTrue(AgeLimitManager.isPaymentOverLimit(17, 10001, 0));
        assertTrue(AgeLimitManager.isPaymentOverLimit(17, 100, 39901));
        assertFalse(AgeLimitManager.isPaymentOverLimit(18, 100000, 1000000));
    }
}
