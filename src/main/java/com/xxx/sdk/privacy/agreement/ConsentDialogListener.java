package com.xxx.sdk.privacy.agreement;

/**
 * 同意框的用户操作回调。
 */
public interface ConsentDialogListener {

    /**
     * 用户点了同意。
     */
    void onConsentAccepted(PrivacyDialog dialog);
}
