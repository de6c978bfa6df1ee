/*
 * Builds the authorization page for one-tap phone-number login on top of AuthPageBase, using the
 * authHelper, fullScreen flag and appContext that the base class provides. buildUiConfig installs
 * a click listener that only logs known UI event codes. It then clears any custom views or XML
 * layouts registered earlier on the helper, picks a screen orientation and resizes for it. Finally
 * it returns a builder describing the logo, number field, login button, account-switch link and
 * privacy checkbox.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OneLoginUiConfig extends AuthPageBase {
    public OneLoginUiConfig(Activity activity, boolean fullScreen, PhoneNumberAuthHelper phoneNumberAuthHelper) {
        super(activity, fullScreen, phoneNumberAuthHelper);
    }

    @Override
    public AuthUIConfig.Builder buildUiConfig() {
        // The listener only logs events; none of these codes changes how the page behaves.
        this.authHelper.setUIClickListener(new AuthUIControlClickListener() {
            public void onClick(String code, Context context, String json) {
                JSONObject jsonObject = null;
                // An empty payload leaves jsonObject null. Malformed JSON falls back to an empty
                // object, so the opt lookups return their defaults.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        jsonObject = new JSONObject();
                    }
                }
                String message;
                switch (code) {
                    case "700000":
                        message = "点击了授权页默认返回按钮";
                        break;
                    case "700001":
                        message = "点击了授权页默认切换其他登录方式";
                        break;
                    case "700003":
                        message = "checkbox状态变为" + jsonObject.optBoolean("isChecked");
                        break;
                    case "700004":
                        message = "点击协议，name: " + jsonObject.optString("name") + ", url: " + jsonObject.optString("url");
                        break;
                    case "700010":
                        message = "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制";
                        break;
                    case "700011":
                        message = "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制";
                        break;
                    // Codes other than the six listed are ignored without logging.
                    default:
                        return;
                }
                Log.e("XSDK", message);
            }
        });
        // Clearing all four registrations means only the builder below defines the page, with no
        // views or layouts left over from an earlier page.
        this.authHelper.removeAuthRegisterXmlConfig();
        this.authHelper.removeAuthRegisterViewConfig();
        this.authHelper.removePrivacyAuthRegisterViewConfig();
        this.authHelper.removePrivacyRegisterXmlConfig();
        // Full screen picks landscape and dialog mode sensor portrait. On API level 26 the value is
        // forced to BEHIND in either mode.
        int orientation = fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }
        // Sizing runs with the same orientation value that setScreenOrientation receives at the
        // end of the builder, so the two agree.
        updateSizeForOrientation(orientation);
        // Vertical offsets place the logo at 0, the number at 70, the button at 110, the switch
        // link at 165 and the privacy text at 210, inside a 320 by 310 dialog. The two app
        // agreements take their URLs from GlobalConfig's remote values. The checkbox starts
        // unchecked, and operator policy names are wrapped in 《 》. Protocol links open through the
        // com.game.sdk.protocol.WEB action in this package, and tapping the mask does not close
        // the page.
        return new AuthUIConfig.Builder().setNavHidden(true).setNavReturnHidden(true).setDialogBottom(false).setAuthPageActIn("ug_push_in_left", "ug_push_out_left").setAuthPageActOut("ug_push_in_left", "ug_push_out_left").setLoadingImgDrawable(ResourceUtils.getDrawable(this.appContext, "R.drawable.ug_progress_round")).setHiddenLoading(true).setNavColor(0).setWebNavColor(ResourceUtils.getColor(this.appContext, "R.color.ug_primary_text")).setLogoOffsetY(0).setLogoWidth(60).setLogoHeight(60).setLogoImgDrawable(ResourceUtils.getDrawable(this.appContext, "R.drawable.ug_common_logo")).setNumFieldOffsetY(70).setNumberSizeDp(22).setLogBtnText(ResourceUtils.getString(this.appContext, "R.string.ug_one_login_title")).setLogBtnWidth(280).setLogBtnMarginLeftAndRight(20).setLogBtnHeight(40).setLogBtnTextSizeDp(14).setLogBtnBackgroundDrawable(ResourceUtils.getDrawable(this.appContext, "R.drawable.ug_corner_button")).setLogBtnOffsetY(110).setSloganHidden(true).setSwitchAccHidden(false).setSwitchOffsetY(165).setSwitchAccText(ResourceUtils.getString(this.appContext, "R.string.ug_one_login_goto_other")).setSwitchAccTextSizeDp(14).setPrivacyOffsetY(210).setPrivacyBefore(ResourceUtils.getString(this.appContext, "R.string.ug_protocol_tip_for_one_login")).setAppPrivacyOne(ResourceUtils.getString(this.appContext, "R.string.ug_user_protocol_for_one_login"), GlobalConfig.getInstance().getUserProtocolUrl()).setAppPrivacyTwo(ResourceUtils.getString(this.appContext, "R.string.ug_privacy_for_one_login"), GlobalConfig.getInstance().getPrivacyProtocolUrl()).setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00")).setPrivacyConectTexts(new String[]{",", ResourceUtils.getString(this.appContext, "R.string.ug_protocol_and"), ""}).setPrivacyOperatorIndex(2).setPrivacyState(false).setUncheckedImgDrawable(ResourceUtils.getDrawable(this.appContext, "R.drawable.ug_checkbox")).setCheckedImgDrawable(ResourceUtils.getDrawable(this.appContext, "R.drawable.ug_checkbox_on")).setCheckBoxHeight(15).setCheckBoxWidth(15).setPrivacyMargin(20).setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》").setProtocolAction("com.game.sdk.protocol.WEB").setPackageName(this.appContext.getPackageName()).setDialogWidth(320).setDialogHeight(310).setTapAuthPageMaskClosePage(false).setScreenOrientation(orientation);
    }
}
