/*
 * Binds a phone number to the logged-in account through an SMS code: the user requests a code,
 * waits out a resend countdown, then submits the number and the code. The countdown lives in
 * CountdownManager under the key "phone_sms_code" rather than in the fragment, so onResume can
 * pick it up again after the screen was left. Each network call first captures the LoginManager
 * session id, and its callbacks touch the UI only while that session is still current. Success
 * reaches IPhoneBindFlowCallback only after LoginManager accepts the result.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.CountdownManager;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResendIntervalParser;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.TextViewClearer;
import com.game.sdk.ui.widgets.ExtendEditText;

import org.json.JSONObject;

/**
 * 绑定手机的fragment。
 */
public class PhoneBindFragment extends BasePageFragment {

    private IPhoneBindFlowCallback callback;

    // 手机号码文本框
    private ExtendEditText phoneInput;
    // 验证码文本框
    private ExtendEditText smsCodeInput;

    /**
     * onCreateView, onHiddenChanged and onResume all use this watcher to handle the same two
     * inputs.
     */
    final private TextViewClearer inputWatcher = new TextViewClearer();

    /**
     * Kept as a field because the countdown callbacks and onResume update it after onCreateView
     * returns. It is null before the view exists, which is why the checks below guard it.
     */
    private TextView sendSmsButton;

    /**
     * 发送验证码倒计时
     */
    private void startSmsCountdown(int seconds) {
        // The button stays disabled from here until onExpired enables it again and sets the resend
        // text.
        if (sendSmsButton != null) {
            sendSmsButton.setEnabled(false);
        }
        // Both listener methods check hostActivity and post to the UI thread, since a tick or
        // expiry can arrive after the fragment has lost its activity.
        CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, seconds, new CountdownManager.CountdownListener() {
            @Override
            public void onExpired() {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendSmsButton != null) {
                                sendSmsButton.setEnabled(true);
                                sendSmsButton.setText(ResourceUtils.getString(hostActivity, "R.string.ug_resend_sms"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onTick(final CountdownManager.Countdown countdown) {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendSmsButton != null) {
                                sendSmsButton.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                                        countdown.getRemaining()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode(final String phone) {
        showLoading();
        // The session id is taken before the request so each callback can tell whether the session
        // has since changed. For a stale session, loading is not hidden and no tip is shown.
        final long sessionId = LoginManager.getInstance().getSessionId();
        // The request is tagged "bind". The Integer handed to onSuccess is used as the countdown
        // length in seconds.
        AccountApi.requestResetSmsCode(Constants.SmsPurpose.BIND, phone, new ResultCallback<Integer>() {
            @Override
            public void onFailure(final int code, final String msg) {
                Log.e("XSDK", "sms code send failed. code:" + code + "; msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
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
            public void onFailureWithResponse(final int code, final String msg, final JSONObject response) {
                // 23: 短时间内重复发送验证码
                if (code != 23) {
                    // Every code other than 23 is passed on to onFailure as 1, so the log there
                    // shows 1 and not the server's code.
                    onFailure(1, msg);
                    return;
                }

                // Code 23 means a code was sent too recently; the response carries the seconds
                // left before a resend is allowed.
                Log.w("XSDK", "sms code send too frequent. msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Even for a stale session, the countdown is recorded under the shared key
                        // so a later onResume still shows the wait; only the button, loading and
                        // tip work is skipped. For the current session the countdown restarts from
                        // the server's value, so 42 seconds left gives a 42-second countdown.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            // 先获取重发时间间隔，重设倒计时
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY,
                                    ResendIntervalParser.getResendLeftSecs(response));
                            return;
                        }

                        // 先获取重发时间间隔，重设倒计时
                        startSmsCountdown(ResendIntervalParser.getResendLeftSecs(response));
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(final Integer resendSecs) {
                Log.d("XSDK", "sdk sms code send success");
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Same pattern as the too-frequent case: the countdown is always recorded,
                        // while the button and the sent tip are updated only for the current
                        // session.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            // 先更新倒计时
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, resendSecs);
                            return;
                        }

                        // 先更新倒计时
                        startSmsCountdown(resendSecs);
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_code_sent",
                                sessionId);
                    }
                });
            }
        });
    }

    /**
     * Sends the current user's uid and token with the phone and the code. The result is applied
     * only while the session captured here is still current.
     */
    private void bindPhone(final String phone, String smsCode) {
        showLoading();
        final long sessionId = LoginManager.getInstance().getSessionId();
        UUser currentUser = LoginManager.getInstance().getCurrentUser();
        AccountApi.bindPhone(currentUser.getUid(), currentUser.getToken(), phone, smsCode, new ResultCallback() {
            @Override
            public void onFailure(final int code, final String msg) {
                Log.e("XSDK", "sdk bind phone failed. code:" + code + ";msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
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
            public void onSuccess(Object result) {
                Log.d("XSDK", "sdk bind phone success");
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }

                        hideLoading();
                        // hideLoading runs before this check, so the loading view goes away either
                        // way. When LoginManager does not accept the result, no tip is shown and
                        // onBindSuccess is not called.
                        if (!LoginManager.getInstance().onPhoneBindResult(sessionId)) {
                            return;
                        }

                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_bind_suc", sessionId);

                        if (callback != null) {
                            callback.onBindSuccess();
                        }
                    }
                });
            }
        });
    }

    public void setCallback(IPhoneBindFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = ResourceUtils.getResourceID(this.hostActivity, "R.layout.ug_bind_phone_view");
        View rootView = inflater.inflate(resId, container, false);

        phoneInput = (ExtendEditText) ResourceUtils.findView(rootView, "R.id.ug_phone_num");
        smsCodeInput = (ExtendEditText) ResourceUtils.findView(rootView, "R.id.ug_sms_code");
        // The watcher gets savedInstanceState together with both inputs; clearIfNeeded and
        // clearViews later act on this same pair.
        inputWatcher.bindViews(savedInstanceState, phoneInput, smsCodeInput);
        View close = ResourceUtils.findView(rootView, "R.id.ug_btn_close");
        close.setClickable(true);

        sendSmsButton = (TextView) ResourceUtils.findView(rootView, "R.id.ug_sms_send");
        sendSmsButton.setClickable(true);
        Button bindButton = (Button) ResourceUtils.findView(rootView, "R.id.ug_bind_ok");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseClick();
                }
            }
        });

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from rejectIfEmpty means the field was empty, so the click
                // stops there. The number must be non-empty and pass isValidPhone before a code is
                // requested.
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, phoneInput, "R.string.ug_phone_empty")) {
                    return;
                }

                if (!InputValidator.isValidPhone(phoneInput.getText().toString())) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
                    return;
                }
                sendSmsCode(phoneInput.getText().toString());
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, phoneInput, "R.string.ug_phone_empty")) {
                    return;
                }
                // Binding repeats the phone checks because the number may have been edited after
                // the code was sent. The SMS code is only checked for being non-empty.
                if (!InputValidator.isValidPhone(phoneInput.getText().toString())) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
                    return;
                }
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, smsCodeInput, "R.string.ug_code_empty")) {
                    return;
                }

                bindPhone(phoneInput.getText().toString(), smsCodeInput.getText().toString());
            }
        });
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hidden flag goes to the watcher, which decides whether the inputs are cleared when
        // the fragment is hidden or shown again.
        inputWatcher.clearIfNeeded(hidden);
    }

    @Override
    public void onResume() {
        // The inputs are cleared every time the fragment resumes. If a countdown under the shared
        // key is still running, the button is disabled and shows the remaining seconds at once
        // rather than waiting for the first tick. The countdown is then started again from that
        // value, for example 37 seconds, so this fragment's listener drives the button.
        inputWatcher.clearViews();
        // 继续恢复绑定手机界面的倒计时。
        CountdownManager.Countdown countdown = CountdownManager.getInstance().get(Constants.SMS_GLOBAL_KEY);
        if (countdown != null) {
            sendSmsButton.setEnabled(false);
            sendSmsButton.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                    countdown.getRemaining()));
            startSmsCountdown(countdown.getRemaining());
        }
        super.onResume();
    }

    /**
     * onCloseClick fires from the close button. onBindSuccess fires only after both the server and
     * LoginManager accept the binding for the current session.
     */
    public interface IPhoneBindFlowCallback {
        void onCloseClick();

        void onBindSuccess();
    }
}
