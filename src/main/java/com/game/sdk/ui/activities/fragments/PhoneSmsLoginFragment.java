/*
 * Signs the user in with a phone number and an SMS code. The send link validates the number and
 * calls requestSmsCode, which asks the server for a login code. On the UI thread, and only while
 * the session that made the request is still current, it starts a resend countdown and shows a
 * tip. The login button only validates the number and code and passes them to the flow callback;
 * this class makes no sign-in request itself. The countdown is shared with PhoneNumInputFragment
 * under "phone_sms_code", and onResume reattaches the send link to one that is still running.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.CountdownManager;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResendIntervalParser;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.ui.widgets.ExtendEditText;

import org.json.JSONObject;

public class PhoneSmsLoginFragment extends BasePageFragment {
    private ExtendEditText phoneInput;
    private ExtendEditText codeInput;
    /**
     * A TextView made clickable to act as the send button. It is disabled for the length of each
     * countdown.
     */
    private TextView sendSmsButton;
    private Button loginButton;

    /**
     * May be null. The back and login taps then do nothing.
     */
    private IPhoneSmsLoginFlowCallback flowCallback;

    /**
     * onLogin receives the raw text of both fields after validation, and onSmsLoginBack fires from
     * the back button.
     */
    public interface IPhoneSmsLoginFlowCallback {
        void onLogin(String phone, String code);

        void onSmsLoginBack();
    }

    /**
     * Disables the send link and starts the shared countdown. Each tick shows the remaining
     * seconds, and expiry re-enables the link with the resend label. For example, start(..., 30)
     * counts the text down from 30 and then offers a resend. Updates go through runOnUiThread and
     * are skipped when hostActivity or the link is null.
     */
    private void startSmsCountdown(int countdownSeconds) {
        if (sendSmsButton != null) {
            sendSmsButton.setEnabled(false);
        }
        CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, countdownSeconds,
                new CountdownManager.CountdownListener() {
            @Override
            public void onTick(final CountdownManager.Countdown countdown) {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendSmsButton != null) {
                                sendSmsButton.setText(
                                        String.format(
                                                ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                                                countdown.getRemaining()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onExpired() {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendSmsButton != null) {
                                sendSmsButton.setEnabled(true);
                                sendSmsButton.setText(
                                        ResourceUtils.getString(hostActivity, "R.string.ug_resend_sms"));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the number from phoneInput when the request is made and asks for a login-purpose code.
     * The session id is captured first so that late callbacks from an older session change nothing
     * on screen.
     */
    private void requestSmsCode() {
        showLoading();
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.requestSmsCode(Constants.SmsPurpose.LOGIN, 0, phoneInput.getText().toString(),
                new ResultCallback<Integer>() {
            @Override
            public void onFailure(final int code, final String msg) {
                Log.e("XSDK", "sms code send failed. code:" + code + "; msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale session keeps its bars and shows no tip.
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
                // 23: requested too often, the response carries the seconds left
                if (code != 23) {
                    // Every code other than the throttle code shares onFailure's handling, logged
                    // with code 1.
                    onFailure(1, msg);
                    return;
                }
                Log.w("XSDK", "sms code send too frequent. msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Even for a stale session the server's wait is recorded in
                        // CountdownManager, without a listener, so a later resume still shows it.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            int leftSecs = ResendIntervalParser.getResendLeftSecs(errorData);
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, leftSecs);
                            return;
                        }
                        // The wait comes from the error payload and drives the same countdown as a
                        // successful send.
                        int leftSecs = ResendIntervalParser.getResendLeftSecs(errorData);
                        startSmsCountdown(leftSecs);
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(final Integer countdown) {
                Log.d("XSDK", "sdk sms code send success");
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale success still records the countdown, so resends stay throttled
                        // across sessions.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, countdown.intValue());
                            return;
                        }
                        // Unlike the reset flow, success here only starts the countdown and shows
                        // a tip; the flow callback is not told.
                        startSmsCountdown(countdown.intValue());
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_code_sent", sessionId);
                    }
                });
            }
        });
    }

    public void setFlowCallback(IPhoneSmsLoginFlowCallback callback) {
        this.flowCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_phone_sms_login_view"), container, false);
        LinearLayout backBtn = (LinearLayout) ResourceUtils.findView(v, "R.id.ug_login_back");
        backBtn.setClickable(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onSmsLoginBack();
                }
            }
        });

        phoneInput = (ExtendEditText) ResourceUtils.findView(v, "R.id.ug_phone_num");
        codeInput = (ExtendEditText) ResourceUtils.findView(v, "R.id.ug_phone_code");
        sendSmsButton = (TextView) ResourceUtils.findView(v, "R.id.ug_phone_send_sms");
        sendSmsButton.setClickable(true);
        loginButton = (Button) ResourceUtils.findView(v, "R.id.ug_login_ok");
        // There is no countdown check here. During a wait startSmsCountdown has disabled the link,
        // so it receives no clicks.
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = ActivityViewHelper.rejectIfEmpty(
                        hostActivity, phoneInput, "R.string.ug_phone_empty");
                if (hasError) {
                    return;
                }
                boolean validPhone = InputValidator.isValidPhone(phoneInput.getText().toString());
                if (!validPhone) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
                    return;
                }
                requestSmsCode();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks that the phone is not empty, that it is valid, and that the code is not
                // empty. The code's format is not checked here.
                boolean hasError = ActivityViewHelper.rejectIfEmpty(
                        hostActivity, phoneInput, "R.string.ug_phone_empty");
                if (hasError) {
                    return;
                }
                boolean validPhone = InputValidator.isValidPhone(phoneInput.getText().toString());
                if (!validPhone) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
                    return;
                }
                hasError = ActivityViewHelper.rejectIfEmpty(
                        hostActivity, codeInput, "R.string.ug_code_empty");
                if (hasError) {
                    return;
                }
                if (flowCallback != null) {
                    // Passes the current field text, so edits made after sending the code are what
                    // the callback receives.
                    flowCallback.onLogin(phoneInput.getText().toString(), codeInput.getText().toString());
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // A countdown still running from either phone screen is shown on the link at once.
        // startSmsCountdown then attaches this view's listener with the remaining seconds. For
        // example, 15 seconds left disables the link and counts down from 15.
        CountdownManager.Countdown countdown = CountdownManager.getInstance().get(Constants.SMS_GLOBAL_KEY);
        if (countdown != null) {
            sendSmsButton.setEnabled(false);
            sendSmsButton.setText(
                    String.format(
                            ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                            countdown.getRemaining()));
            startSmsCountdown(countdown.getRemaining());
        }
        super.onResume();
    }
}
