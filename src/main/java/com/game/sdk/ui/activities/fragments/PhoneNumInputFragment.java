/*
 * Collects a phone number for the password-reset flow, asks the server to send an SMS code to it,
 * and throttles resends with a countdown. The send button validates the number and then either
 * reports the remaining wait or calls requestSmsCode. The request's callbacks move to the UI
 * thread, skip all UI work if the login session has changed, and otherwise start the countdown and
 * notify the flow callback. The countdown is kept in CountdownManager under the key
 * "phone_sms_code", which PhoneSmsLoginFragment also uses, so a wait started on either screen
 * blocks sending on both. onResume reattaches the button to a countdown that is still running.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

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

public class PhoneNumInputFragment extends BasePageFragment {
    private ExtendEditText phoneInput;
    /**
     * Null until onCreateView runs, which is why the countdown listeners check it before touching
     * it.
     */
    private Button sendCodeButton;

    /**
     * Gets onSmsCodeSent after a successful send and onBack from the back button. It may be null,
     * and every call site checks for that.
     */
    private IFindPasswordFlowCallback flowCallback;


    /**
     * Disables the send button and starts the shared countdown with a listener. The listener
     * rewrites the button text on each tick and re-enables the button with the resend label when
     * the countdown expires. For example, start(..., 60) shows the countdown text with 60, 59, ...
     * and then the resend label. Both callbacks go through runOnUiThread so the button is only
     * changed on the UI thread.
     */
    private void startSmsCountdown(int countdownSeconds) {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(false);
        }
        CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, countdownSeconds,
                new CountdownManager.CountdownListener() {
            @Override
            public void onTick(final CountdownManager.Countdown countdown) {
                // With no host activity there is nothing to post the update to, so the tick is
                // dropped.
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendCodeButton != null) {
                                sendCodeButton.setText(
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
                            if (sendCodeButton != null) {
                                sendCodeButton.setEnabled(true);
                                sendCodeButton.setText(ResourceUtils.getString(hostActivity, "R.string.ug_resend_sms"));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a reset-purpose code request for the given number. The session id is captured before
     * the call so that each callback can tell whether the user has started another login session
     * in the meantime. Every current-session branch calls hideLoading to undo the showLoading made
     * here.
     */
    private void requestSmsCode(final String phone) {
        showLoading();
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.requestSmsCode(Constants.SmsPurpose.RESET, 1, phone,
                new ResultCallback<Integer>() {
            @Override
            public void onFailure(final int code, final String msg) {
                Log.e("XSDK", "sms code send failed. code:" + code + "; msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result for an older session leaves the bars and tips alone.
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
                    // Any other error code is routed through onFailure so it gets the same
                    // logging, session check and tip. The logged code is then 1.
                    onFailure(1, msg);
                    return;
                }
                Log.w("XSDK", "sms code send too frequent. msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For a stale session the wait is still recorded, without a listener, so
                        // the server's throttle applies when a phone screen is shown again, but no
                        // view here is touched.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            // The remaining wait comes from the error payload rather than from the
                            // message text.
                            int leftSecs = ResendIntervalParser.getResendLeftSecs(errorData);
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, leftSecs);
                            return;
                        }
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
                        // As above: the server-given wait is recorded even when the session is
                        // stale, but the UI is left untouched.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, countdown.intValue());
                            return;
                        }
                        // The success value is the resend wait in seconds. For example, 60 keeps
                        // the button disabled for 60 ticks.
                        startSmsCountdown(countdown.intValue());
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_code_sent", sessionId);
                        // Only a successful send moves the flow forward, and the callback receives
                        // the number that was actually sent.
                        if (flowCallback != null) {
                            flowCallback.onSmsCodeSent(phone);
                        }
                    }
                });
            }
        });
    }

    public interface IFindPasswordFlowCallback {
        void onSmsCodeSent(String phone);

        void onBack();
    }

    /**
     * Must be set before the user taps back or send, or those taps reach no one.
     */
    public void setFlowCallback(IFindPasswordFlowCallback callback) {
        this.flowCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up by resource name strings through ResourceUtils rather than through
        // generated R fields.
        View v = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_find_pwd_phone_view"), container, false);
        phoneInput = (ExtendEditText) ResourceUtils.findView(v, "R.id.ug_phone_num");
        LinearLayout backBtn = (LinearLayout) ResourceUtils.findView(v, "R.id.ug_btn_back");
        backBtn.setClickable(true);
        sendCodeButton = (Button) ResourceUtils.findView(v, "R.id.ug_phone_ok");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onBack();
                }
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result means the field was empty, and the send stops here.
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
                // A running countdown means a code was sent recently from this screen or the
                // SMS-login screen. The toast shows countdown.remaining instead of sending again.
                CountdownManager.Countdown countdown = CountdownManager.getInstance().get(Constants.SMS_GLOBAL_KEY);
                if (countdown != null) {
                    ResourceUtils.showToast(hostActivity,
                            String.format(
                                    ResourceUtils.getString(hostActivity, "R.string.ug_code_sent_quick_tip"),
                                    countdown.remaining));
                } else {
                    requestSmsCode(phoneInput.getText().toString());
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // When the screen comes back, a countdown still held by CountdownManager is mirrored onto
        // the button at once. startSmsCountdown is then called with the remaining seconds to
        // attach this view's listener. For example, leaving with 42 seconds left shows the
        // 42-second text immediately, and the count continues from there.
        CountdownManager.Countdown countdown = CountdownManager.getInstance().get(Constants.SMS_GLOBAL_KEY);
        if (countdown != null) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(
                    String.format(
                            ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                            countdown.getRemaining()));
            startSmsCountdown(countdown.getRemaining());
        }
        super.onResume();
    }
}
