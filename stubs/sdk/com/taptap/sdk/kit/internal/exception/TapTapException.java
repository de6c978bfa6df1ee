/*
 * Stand-in for the TapTap SDK's error type (not served by any registry here); only the members
 * this SDK calls.
 */
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
