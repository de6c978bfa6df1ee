/*
 * Takes the SMS code for a phone number and hands the phone and code to
 * ISMSCodeFlowCallback.onSubmitCode; it does not verify the code itself. The resend link requests
 * a new code through AccountApi and starts a countdown in CountdownManager under the key
 * "phone_sms_code". That countdown is stored outside this fragment, so onResume can find one still
 * running and keep the link disabled. Network callbacks move to the UI thread and compare the
 * LoginManager session captured at request time. When that session has ended, they still record
 * the countdown but leave the screen alone.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.AppUtils;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.CountdownManager;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResendIntervalParser;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.TextViewClearer;
import com.game.sdk.ui.widgets.ExtendEditText;

import org.json.JSONObject;

/**
 * 输入验证码的界面.
 */

public class SMSCodeFragment extends BasePageFragment {
    public interface ISMSCodeFlowCallback {
        void onSubmitCode(String phone, String code);

        void onBackRequested();
    }

    private ISMSCodeFlowCallback flowCallback;

    private String phone;
    private TextView resendView;
    private Button confirmButton;
    private ExtendEditText codeInput;
    private TextView phoneTip;
    private final TextViewClearer inputHelper = new TextViewClearer();

    public void setFlowCallback(ISMSCodeFlowCallback callback) {
        this.flowCallback = callback;
    }

    /**
     * May be called before or after onCreateView. If the tip view already exists it is updated
     * here; otherwise onCreateView applies the same masked text. An empty phone leaves the old tip
     * in place.
     */
    public void setPhone(String phone) {
        this.phone = phone;
        if (phoneTip != null && !android.text.TextUtils.isEmpty(phone)) {
            phoneTip.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_tip"),
                    AppUtils.maskPhone(this.phone)));
        }
    }

    /**
     * Always requests with the "login" argument and 0 as the second argument. The showLoading here
     * is undone by hideLoading in every branch that still owns the session.
     */
    private void requestSmsCode(String phone) {
        showLoading();

        final long sessionId = LoginManager.getInstance().getSessionId();

        AccountApi.requestSmsCode(Constants.SmsPurpose.LOGIN, 0, phone, new ResultCallback<Integer>() {
            @Override
            public void onFailure(int errorCode, final String errorMessage) {
                Log.e("XSDK", "sms code send failed. " + "code:" + errorCode + "; msg:" + errorMessage);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }

                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, errorMessage, sessionId);
                    }
                });
            }

            @Override
            public void onFailureWithResponse(final int code, final String msg, final JSONObject data) {
                // Only response code 23 gets special handling. Any other code is forwarded to
                // onFailure with error code 1 and the response message.
                if(code!=23){
                    onFailure(1,msg);
                    return;
                }
                // For code 23, the seconds that ResendIntervalParser.getResendLeftSecs reads from
                // the response data seed the countdown, just as timeLeft does on success.
                Log.w("XSDK", "sms code send too frequent. msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the session over, the countdown starts through the two-argument
                        // start without this view's listener. The shared entry still exists the
                        // next time onResume looks it up.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY,
                                    ResendIntervalParser.getResendLeftSecs(data));
                            return;
                        }

                        startCountdown(ResendIntervalParser.getResendLeftSecs(data));
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(final Integer timeLeft) {
                Log.d("XSDK", "sdk sms code send success");
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, timeLeft);
                            return;
                        }

                        // The server's timeLeft seeds the countdown that disables the resend link,
                        // before the bars are reset and the sent tip is shown.
                        startCountdown(timeLeft);
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_code_sent", sessionId);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_sms_code_view"), container,
                false);

        codeInput = (ExtendEditText) ResourceUtils.findView(view, "R.id.ug_sms_code");

        // Only the code field is registered with TextViewClearer, so onResume and onHiddenChanged
        // clear just that field.
        inputHelper.bindViews(savedInstanceState, codeInput);

        phoneTip = (TextView) ResourceUtils.findView(view, "R.id.ug_sms_phone_txt");
        if (phoneTip != null && !android.text.TextUtils.isEmpty(phone)) {
            phoneTip.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_tip"),
                    AppUtils.maskPhone(phone)));
        }

        LinearLayout back = (LinearLayout) ResourceUtils.findView(view, "R.id.ug_btn_back");
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onBackRequested();
                }
            }
        });

        resendView = (TextView) ResourceUtils.findView(view, "R.id.ug_sms_phone_resend");
        resendView.setClickable(true);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A phone that was never set, or was set to an empty string, shows a toast instead
                // of making a request.
                if (android.text.TextUtils.isEmpty(phone)) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_input_phone_tip"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                requestSmsCode(phone);
            }
        });
        confirmButton = (Button) ResourceUtils.findView(view, "R.id.ug_sms_ok");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is only checked for presence here. A true result from rejectIfEmpty
                // ends the click; otherwise the phone and code go to the flow unverified.
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, codeInput, "R.string.ug_input_phone_code")) {
                    return;
                }

                if (flowCallback != null) {
                    flowCallback.onSubmitCode(phone, codeInput.getText().toString());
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
        // The input is cleared first, then any running countdown is restored, and both happen
        // before super.onResume.
        inputHelper.clearViews();
        // A countdown still stored under the shared key, such as one started while this screen was
        // away, is shown at once and restarted from its remaining seconds with this fragment's
        // listener. If 40 seconds remain, the link shows the ug_send_sms_time text for 40 and
        // startCountdown(40) continues from there.
        CountdownManager.Countdown countdown = CountdownManager.getInstance()
                .get(Constants.SMS_GLOBAL_KEY);
        if (countdown != null) {
            resendView.setEnabled(false);
            resendView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_send_sms_time"),
                    countdown.getRemaining()));
            startCountdown(countdown.getRemaining());
        }

        super.onResume();
    }

    /**
     * The null check on resendView covers calls made before onCreateView has set it. Tick and
     * expiry updates are posted to the UI thread through hostActivity and check both hostActivity
     * and resendView first.
     */
    private void startCountdown(int timeLeft) {
        if (resendView != null) {
            resendView.setEnabled(false);
        }
        CountdownManager.getInstance().start(
                Constants.SMS_GLOBAL_KEY, timeLeft, new CountdownManager.CountdownListener() {
                    @Override
                    public void onTick(final CountdownManager.Countdown countdown) {
                        // Each tick writes the remaining seconds into the ug_send_sms_time format
                        // string.
                        if (hostActivity != null) {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resendView != null) {
                                        resendView.setText(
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
                                    if (resendView != null) {
                                        resendView.setEnabled(true);
                                        resendView.setText(ResourceUtils.getString(hostActivity,
                                                "R.string.ug_resend_sms"));
                                    }
                                }
                            });
                        }
                    }
                });
    }
}
