/*
 * Reads the map that Alipay's PayTask.payV2 returns. Only the resultStatus key is kept; a null
 * map or a missing key leaves it null.
 */
package com.game.sdk.login;

import java.util.Map;

public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    /**
     * "9000" means the payment succeeded.
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
