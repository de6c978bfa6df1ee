/*
 * Pure decision helpers for the consent flow: the retry delay for an attempt, which dialog mode to
 * use, and a retry threshold. Nothing here holds state.
 */
package com.xxx.sdk.privacy.agreement;

// 协议对话框策略决策
public final class PrivacyDialogPolicy {
    static final int[] retryDelays = {3, 5, 10};


    /**
     * Negative counts clamp to the first entry and large counts to the last: -1 and 0 give 3, 1
     * gives 5, and 2 or more give 10.
     */
    public static int getRetryDelay(int retryCount) {
        int index = retryCount < 0 ? 0 : retryCount;
        if (index >= retryDelays.length) {
            index = retryDelays.length - 1;
        }
        return retryDelays[index];
    }

    public enum DialogMode {
        START_ENGINE_AND_CHECK_ASYNC,
        PROMPT_BEFORE_ENGINE,
        CONFIGURATION_ERROR
    }

    public static DialogMode getDialogMode(boolean hasConsentRecord) {
        return hasConsentRecord
                ? DialogMode.START_ENGINE_AND_CHECK_ASYNC
                : DialogMode.PROMPT_BEFORE_ENGINE;
    }

    public static DialogMode resolveMode(
            boolean hasConsentRecord,
            String userUrl,
            String privacyUrl) {
        // Empty or null URLs are an error only when there is no consent record. With
        // hasConsentRecord true they are ignored and START_ENGINE_AND_CHECK_ASYNC is returned.
        if (!hasConsentRecord && anyEmpty(userUrl, privacyUrl)) {
            return DialogMode.CONFIGURATION_ERROR;
        }
        return getDialogMode(hasConsentRecord);
    }

    public static boolean anyEmpty(String first, String second) {
        return isEmpty(first) || isEmpty(second);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Returns false only when both flags are true.
     */
    public static boolean needsConsent(boolean hasRecord, boolean hashesMatch) {
        return !(hasRecord && hashesMatch);
    }


    public static boolean isBelowThreshold(int retryCount) {
        int maxRetries =3;
        // Counts 0 to 2 are below the threshold; 3 and up are not.
        return retryCount < maxRetries;
    }
}
