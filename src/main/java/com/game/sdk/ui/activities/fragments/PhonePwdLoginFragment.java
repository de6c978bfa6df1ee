/*
 * Signs the user in with a phone number and password. onCreateView connects the back,
 * forgot-password and SMS-login links directly to the flow callback, sets up a show/hide toggle
 * for the password and binds the protocol checkbox. The login button runs attemptLogin, which
 * validates the input and calls the account API. Back on the UI thread, and only if the login
 * session is unchanged, the result either hands the user to the flow callback, shows an error tip,
 * or passes an account-revocation response to RevokeLoginFlow. The checkbox listener is removed
 * from LoginStateManager in onDestroyView, and the inputs are cleared through a TextViewClearer on
 * every resume.
 */
package com.game.sdk.ui.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.DeviceIdUtils;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.LoginStateManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.RevokeLoginFlow;
import com.game.sdk.login.TextViewClearer;
import com.game.sdk.ui.widgets.ExtendEditText;

import org.json.JSONObject;

public class PhonePwdLoginFragment extends BasePageFragment {
    private ExtendEditText phoneInput;
    private ExtendEditText passwordInput;
    private CheckBox protocolCheckBox;
    /**
     * The password starts hidden, and this flag flips on each tap of the eye area.
     */
    private boolean passwordVisible = false;

    /**
     * Bound to the phone and password fields in onCreateView. onResume asks it to clear them.
     */
    private final TextViewClearer inputClearer = new TextViewClearer();
    /**
     * The listener returned by bindCheckBox, kept so onDestroyView can remove it from
     * LoginStateManager.
     */
    private LoginStateManager.LoginStateListener loginStateListener;

    /**
     * May be null; every use checks it first.
     */
    IPhonePwdLoginFlowCallback flowCallback;

    /**
     * Extends RevokeCallback so the same object can be passed to RevokeLoginFlow.handleResponse
     * when an account is revoked.
     */
    public interface IPhonePwdLoginFlowCallback extends RevokeLoginFlow.RevokeCallback {
        void onForgotPassword();

        void onPhonePasswordLoginSuccess(UUser user, long sessionId);

        void onBack();

        void onSmsLoginClicked();
    }

    public void setFlowCallback(IPhonePwdLoginFlowCallback callback) {
        this.flowCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_phone_pwd_login_view"), container, false);
        LinearLayout backBtn = (LinearLayout) ResourceUtils.findView(v, "R.id.ug_login_back");
        backBtn.setClickable(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onBack();
                }
            }
        });
        phoneInput = (ExtendEditText) ResourceUtils.findView(v, "R.id.ug_phone_num");
        passwordInput = (ExtendEditText) ResourceUtils.findView(v, "R.id.ug_login_password");
        // bindViews gets savedInstanceState together with both fields.
        inputClearer.bindViews(savedInstanceState, this.phoneInput, this.passwordInput);

        LinearLayout passwordSwitch = (LinearLayout) ResourceUtils.findView(v, "R.id.ug_password_switch");
        passwordSwitch.setClickable(true);
        final ImageView eyeIcon = (ImageView) ResourceUtils.findView(v, "R.id.ug_password_switch_img");
        passwordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context ctx = v.getContext();
                // The flag is flipped first so the input and the icon both use the new state. true
                // selects the shown drawable and false the hidden one.
                passwordVisible = !passwordVisible;
                ActivityViewHelper.togglePasswordVisible(passwordInput, passwordVisible);
                eyeIcon.setBackgroundResource(
                        ResourceUtils.getResourceID(ctx,
                                passwordVisible
                                        ? "R.drawable.ug_password_show"
                                        : "R.drawable.ug_password_hidden"));
            }
        });

        TextView forget = (TextView) ResourceUtils.findView(v, "R.id.ug_login_forget_password");
        forget.setClickable(true);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onForgotPassword();
                }
            }
        });
        TextView loginBySmsButton = (TextView) ResourceUtils.findView(v, "R.id.ug_login_with_sms_code");
        loginBySmsButton.setClickable(true);
        // Whether the SMS-login link is visible depends on the SMS-login switch, through
        // PhoneLoginFragment.visibilityOf. It is decided once each time the view is created.
        boolean smsLoginShown = GlobalConfig.getInstance().isLoginSmsEnabled();
        loginBySmsButton.setVisibility(PhoneLoginFragment.visibilityOf(smsLoginShown));
        loginBySmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onSmsLoginClicked();
                }
            }
        });
        // attemptLogin requires the checkbox returned here to be checked.
        protocolCheckBox = ActivityViewHelper.setupProtocolCheck(hostActivity, v);
        loginStateListener = ActivityViewHelper.bindCheckBox(protocolCheckBox);
        Button loginBtn = (Button) ResourceUtils.findView(v, "R.id.ug_login_ok");
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        return v;
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast: protocol accepted,
     * phone valid, password not empty, password accepted by isValidPassword. Phone emptiness has
     * no separate check, so an empty number gets the invalid-number toast. Only after all checks
     * pass are the bars shown and the request sent with the device id.
     */
    private void attemptLogin() {
        if (!protocolCheckBox.isChecked()) {
            Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
            return;
        }
        final String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean validPhone = InputValidator.isValidPhone(phone);
        if (!validPhone) {
            ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
            return;
        }

        boolean hasError = ActivityViewHelper.rejectIfEmpty(
                hostActivity, passwordInput, "R.string.ug_password_empty");
        if (hasError) {
            return;
        }

        boolean validPwd = InputValidator.isValidPassword(password);
        if (!validPwd) {
            ResourceUtils.showToast(hostActivity, "R.string.ug_password_length_invalid");
            return;
        }

        showLoading();
        // Captured before the request and compared in each callback. A result that arrives after
        // the session changes is ignored entirely, including hideLoading.
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.loginWithPhonePassword(phone, password, DeviceIdUtils.getDeviceId(hostActivity),
                new ResultCallback<UUser>() {
            @Override
            public void onSuccess(final UUser user) {
                Log.d("XSDK", "sdk login with phone password success");
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }
                        hideLoading();
                        // The typed phone number is stored as the user's quick name before the
                        // user reaches the flow callback.
                        user.setQuickName(phone);
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_login_suc", sessionId);
                        if (flowCallback != null) {
                            flowCallback.onPhonePasswordLoginSuccess(user, sessionId);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final int code, final String msg) {
                Log.e("XSDK", "sdk login with phone password failed. code:" + code + ";msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                    }
                });
            }

            @Override
            public void onFailureWithResponse(final int code, final String msg, final JSONObject errorData) {
                // RevokeLoginFlow decides which codes mean revocation. Every other code goes
                // through onFailure, logged as code 1, so msg is shown as a tip.
                if (!RevokeLoginFlow.isRevokeCode(code)) {
                    onFailure(1, msg);
                } else {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                                return;
                            }
                            hideLoading();
                            // Bars are reset before handing off. handleResponse gets the phone,
                            // the server code, msg and errorData, with the flow callback serving
                            // as its RevokeCallback.
                            RevokeLoginFlow.handleResponse(RevokeLoginFlow.LoginType.NORMAL, 2, phone, code, msg, errorData, sessionId, flowCallback);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the checkbox listener registered during onCreateView, so a destroyed view no
        // longer receives state changes.
        LoginStateManager.getInstance().removeListener(loginStateListener);
        loginStateListener = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding needs no work. When the fragment becomes visible again, the checkbox is re-synced
        // through syncCheckBox.
        if (hidden) {
            return;
        }
        ActivityViewHelper.syncCheckBox(protocolCheckBox);
    }

    @Override
    public void onResume() {
        // Clears the inputs on every resume, including returns from other screens in the flow.
        inputClearer.clearViews();
        super.onResume();
    }
}
