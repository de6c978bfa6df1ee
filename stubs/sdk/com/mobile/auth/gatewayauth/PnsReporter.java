/*
 * Stand-in for the Aliyun one-tap login SDK's reporter (not served by any registry here); only the
 * members this SDK calls. The stand-in reports nothing, so the switch is only kept.
 */
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    private boolean loggerEnable;

    public void setLoggerEnable(boolean enable) {
        this.loggerEnable = enable;
    }
}
