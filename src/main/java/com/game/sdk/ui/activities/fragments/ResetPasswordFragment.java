/*
 * Lets the user set a new password using an SMS code for the account given through setAccount.
 * onCreateView wires a code field, a password field with a show/hide toggle, a confirm button that
 * validates locally before calling resetPassword, and a back button. One TextViewClearer holds
 * both inputs and clears them on resume and, depending on the hidden flag, in onHiddenChanged.
 * Server results are applied on the UI thread, and only if the LoginManager session read at submit
 * time is still current.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.TextViewClearer;
import com.game.sdk.ui.widgets.ExtendEditText;

/**
 * 重设密码的界面.
 */

public class ResetPasswordFragment extends BasePageFragment {
    public interface IResetPasswordFlowCallback {
        void onPasswordReset();

        void onBackRequested();
    }

    private IResetPasswordFlowCallback flowCallback;
    /**
     * Starts as false. Each tap on the switch flips it and applies it to both the input and the
     * switch icon.
     */
    private boolean passwordVisible = false;
    /**
     * Account sent to AccountApi.resetPassword. onCreateView never reads it, so it only needs to
     * be set before confirm is tapped.
     */
    private String account;
    /**
     * Created once with the fragment, so the instance that bindViews fills in onCreateView is the
     * same one onHiddenChanged and onResume use.
     */
    private final TextViewClearer inputHelper = new TextViewClearer();

    public void setFlowCallback(IResetPasswordFlowCallback callback) {
        this.flowCallback = callback;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_find_pwd_reset_view"),
                container, false);

        final ExtendEditText smsCodeInput = (ExtendEditText) ResourceUtils.findView(view, "R.id.ug_sms_code");
        final ExtendEditText newPasswordInput = (ExtendEditText) ResourceUtils.findView(view, "R.id.ug_new_password");
        InputFilter[] filters = newPasswordInput.getFilters();
        // The layout's current filters are handed to InputValidator.applyPasswordFilters, and its
        // result becomes the password field's filter list.
        newPasswordInput.setFilters(InputValidator.applyPasswordFilters(filters));

        // savedInstanceState goes in with both fields, so the code and the new password are both
        // under TextViewClearer's control.
        inputHelper.bindViews(savedInstanceState, smsCodeInput, newPasswordInput);

        final Button confirm = (Button) ResourceUtils.findView(view, "R.id.ug_reset_ok");
        final LinearLayout back = (LinearLayout) ResourceUtils.findView(view, "R.id.ug_btn_back");
        back.setClickable(true);

        final LinearLayout passwordSwitch = (LinearLayout) ResourceUtils.findView(view, "R.id.ug_password_switch");
        passwordSwitch.setClickable(true);
        final ImageView passwordSwitchImage = (ImageView) ResourceUtils.findView(view, "R.id.ug_password_switch_img");
        passwordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is kept in a field rather than read back from the view, so the input
                // mode and the icon always flip together.
                passwordVisible = !passwordVisible;
                ActivityViewHelper.togglePasswordVisible(newPasswordInput, passwordVisible);
                if (passwordVisible) {
                    passwordSwitchImage.setImageResource(ResourceUtils.getResourceID(v.getContext(),
                            "R.drawable.ug_password_show"));
                } else {
                    passwordSwitchImage.setImageResource(ResourceUtils.getResourceID(v.getContext(),
                            "R.drawable.ug_password_hidden"));
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: code present, password present, then password rule. The
                // first failure shows its own message and stops, so only a fully valid form
                // reaches the network.
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, smsCodeInput, "R.string.ug_code_empty")) {
                    return;
                }

                if (ActivityViewHelper.rejectIfEmpty(hostActivity, newPasswordInput, "R.string.ug_password_empty")) {
                    return;
                }

                if (!InputValidator.isValidPassword(newPasswordInput.getText().toString())) {
                    // The rule failure uses a Toast directly, while the empty checks pass a
                    // message key to rejectIfEmpty instead.
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_password_rule"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                resetPassword(smsCodeInput.getText().toString(), newPasswordInput.getText().toString());
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onBackRequested();
                }
            }
        });

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        inputHelper.clearIfNeeded(hidden);
    }

    @Override
    public void onResume() {
        // Fields are cleared before super.onResume, so a returning user does not see a previous
        // code or password.
        inputHelper.clearViews();
        super.onResume();
    }

    private void resetPassword(String verificationCode, String rawPassword) {
        showLoading();

        // The session id is read just before the request so both callbacks can tell whether this
        // flow is still the active one.
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.resetPassword(account, verificationCode, rawPassword, new ResultCallback<Object>() {
            @Override
            public void onFailure(int errorCode, final String errorMessage) {
                Log.e("XSDK", "sdk reset password failed. " + "code:" + errorCode + ";msg:" + errorMessage);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For a late result after the session changed, the bars shown in
                        // resetPassword are left as they are and no tip appears.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }

                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, errorMessage, sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(Object info) {
                Log.d("XSDK", "sdk reset password success");
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }

                        hideLoading();
                        // The success tip is shown after hideLoading and before onPasswordReset, so
                        // the flow moves on with the bars already restored.
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_reset_password_suc", sessionId);
                        if (flowCallback != null) {
                            flowCallback.onPasswordReset();
                        }
                    }
                });
            }
        });
    }
}
