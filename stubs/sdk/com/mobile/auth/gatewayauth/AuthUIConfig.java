/*
 * Stand-in for the Aliyun one-tap login SDK's auth page look (not served by any registry here);
 * only the members this SDK calls. The stand-in PhoneNumberAuthHelper shows no page of its own, so
 * the look has no effect: each setter only hands the builder back for chaining.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

public class AuthUIConfig {

    private AuthUIConfig() {
    }

    public static class Builder {
        public Builder setLogBtnText(String v) { return this; }
        public Builder setSwitchAccText(String v) { return this; }
        public Builder setPrivacyBefore(String v) { return this; }
        public Builder setVendorPrivacyPrefix(String v) { return this; }
        public Builder setVendorPrivacySuffix(String v) { return this; }
        public Builder setProtocolAction(String v) { return this; }
        public Builder setPackageName(String v) { return this; }
        public Builder setAuthPageActIn(String name, String value) { return this; }
        public Builder setAuthPageActOut(String name, String value) { return this; }
        public Builder setAppPrivacyOne(String name, String value) { return this; }
        public Builder setAppPrivacyTwo(String name, String value) { return this; }
        public Builder setPrivacyConectTexts(String[] v) { return this; }
        public Builder setLoadingImgDrawable(Drawable v) { return this; }
        public Builder setLogoImgDrawable(Drawable v) { return this; }
        public Builder setLogBtnBackgroundDrawable(Drawable v) { return this; }
        public Builder setUncheckedImgDrawable(Drawable v) { return this; }
        public Builder setCheckedImgDrawable(Drawable v) { return this; }
        public Builder setAppPrivacyColor(int base, int protocol) { return this; }
        public Builder setNavColor(int v) { return this; }
        public Builder setWebNavColor(int v) { return this; }
        public Builder setLogoOffsetY(int v) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setNumberSizeDp(int v) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnTextSizeDp(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setSwitchOffsetY(int v) { return this; }
        public Builder setSwitchAccTextSizeDp(int v) { return this; }
        public Builder setPrivacyOffsetY(int v) { return this; }
        public Builder setPrivacyOperatorIndex(int v) { return this; }
        public Builder setCheckBoxHeight(int v) { return this; }
        public Builder setCheckBoxWidth(int v) { return this; }
        public Builder setPrivacyMargin(int v) { return this; }
        public Builder setDialogWidth(int v) { return this; }
        public Builder setDialogHeight(int v) { return this; }
        public Builder setScreenOrientation(int v) { return this; }
        public Builder setNavHidden(boolean v) { return this; }
        public Builder setNavReturnHidden(boolean v) { return this; }
        public Builder setDialogBottom(boolean v) { return this; }
        public Builder setHiddenLoading(boolean v) { return this; }
        public Builder setSloganHidden(boolean v) { return this; }
        public Builder setSwitchAccHidden(boolean v) { return this; }
        public Builder setPrivacyState(boolean v) { return this; }
        public Builder setTapAuthPageMaskClosePage(boolean v) { return this; }
        public Builder setStatusBarHidden(boolean v) { return this; }

        /**
         * Each call returns a new config holding none of the values given to the builder, unlike
         * the SDK's, whose config carries them to its auth page.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
