/*
 * Builds a login screen whose panels, buttons and third-party entries are shown or hidden from a
 * PayRuleFactory state built out of GlobalConfig, and hands every outcome to an
 * IPhoneLoginFlowCallback set by the host. onCreateView inflates the layout, applies the state
 * flags through visibilityOf and wires the click handlers. The login button runs either a
 * username/password request or an SMS-code request, depending on one state flag. Network callbacks
 * capture the LoginManager session id when the request starts; back on the UI thread they drop
 * their UI work once that session is no longer current. Values passed in before the view exists
 * are kept in pending fields and applied again in onResume.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.AccountListener;
import com.game.sdk.login.QQLoginManager;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.CountdownManager;
import com.game.sdk.login.DeviceIdUtils;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.LoginStateManager;
import com.game.sdk.login.OneLoginHelper;
import com.game.sdk.login.PayRuleFactory;
import com.game.sdk.login.RevokeLoginFlow;
import com.game.sdk.login.ResendIntervalParser;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.WxLoginManager;
import com.game.sdk.login.SessionListener;
import com.game.sdk.login.TapLoginManager;
import com.game.sdk.login.QQLoginCallback;
import com.game.sdk.ui.widgets.ExtendEditText;

import java.util.List;

import org.json.JSONObject;

/**
 * 手机号登录fragment
 */
public class PhoneLoginFragment extends BasePageFragment {
    /**
     * Receives every navigation and result event. Every use is null-checked, so clicks and results
     * that arrive while no callback is set are dropped without any effect.
     */
    IPhoneLoginFlowCallback flowCallback;

    private ExtendEditText phoneInput;
    private ExtendEditText usernameInput;
    private ExtendEditText passwordInput;
    private CheckBox protocolCheck;
    /**
     * Listener returned by ActivityViewHelper.bindCheckBox for the agreement checkbox.
     * onDestroyView removes it from LoginStateManager and clears it, so each new view binds a
     * fresh one.
     */
    private LoginStateManager.LoginStateListener loginStateListener;
    private Button loginButton;
    /**
     * Flipped on each tap of the password switch. It starts false, so the password text and the
     * icon begin in the hidden state.
     */
    private boolean passwordVisible = false;
    /**
     * Defaults to true, so the back row stays gone unless setHideBack(false) is called.
     * onCreateView reads it, so a value set before the view exists still takes effect.
     */
    private boolean hideBack = true;
    private LinearLayout backLayout;
    /**
     * Keeps a phone number passed before onCreateView has created the input. onResume applies it
     * again whenever it is non-empty.
     */
    private String pendingPhone;
    /**
     * Plays the same role as pendingPhone, for the username input.
     */
    private String pendingUsername;
    /**
     * Set in onCreateView from the same flag that sets the phone panel's visibility, and returned
     * unchanged by isPhonePanelShown.
     */
    private boolean phonePanelShown = false;

    /**
     * 倒计时开始
     *
     * @param seconds 间隔时间
     */
    private void startSmsCountdown(int seconds) {
        // Uses the "phone_sms_code" key. The login button checks this same key before sending a
        // code, and the listener-less start calls for stale sessions use it too, so all of them
        // share one countdown record.
        CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, seconds, new CountdownManager.CountdownListener() {
            @Override
            public void onTick(CountdownManager.Countdown c) {
            }

            @Override
            public void onExpired() {
            }
        });
    }


    /**
     * 获取短信验证码请求接口
     *
     * @param phoneNum 手机号
     */
    private void sendSmsCode(final String phoneNum) {
        // Bars are shown before the request and reset only in callbacks that still belong to the
        // current session.
        showLoading();
        // Captured before the request so each callback can tell whether the login session changed
        // while waiting. For example, if 5 is captured and the current session has become 6, the
        // UI work is skipped.
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.requestSmsCode(Constants.SmsPurpose.LOGIN, 0, phoneNum, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(final Integer leftSeconds) {
                Log.d("XSDK", "sdk sms code send success");
                // View and toast work is posted through runOnUiThread, so it runs on the main
                // thread whatever thread delivers the result.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Even for a stale session the countdown is still started, so a later tap
                        // on the login button finds the record and does not request another code.
                        // No tip, bar reset or flow callback happens in that case.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, leftSeconds.intValue());
                            return;
                        }
                        // The countdown length is the leftSeconds value delivered by the request,
                        // not a fixed interval.
                        startSmsCountdown(leftSeconds.intValue());
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_code_sent", sessionId);
                        if (flowCallback != null) {
                            // Reads the input's current text rather than phoneNum, so it reports
                            // whatever the field holds when the result arrives.
                            flowCallback.onSmsCodeReady(phoneInput.getText().toString());
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                Log.e("XSDK", "sms code send failed. code:" + code + "; msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure that belongs to a stale session leaves the screen untouched,
                        // bars included.
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                    }
                });
            }

            @Override
            public void onFailureWithResponse(int code, final String msg, final JSONObject object) {
                // 23: sms code requested too frequently
                if (code != 23) {
                    // Any code other than 23 goes down the plain failure path, which logs it as
                    // code 1 and shows msg as the tip.
                    onFailure(1, msg);
                    return;
                }
                Log.w("XSDK", "sms code send too frequent. msg:" + msg);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            // The throttled response still carries the remaining wait, which
                            // ResendIntervalParser reads from the JSON. That wait is started even
                            // for a stale session, so the shared countdown stays in step.
                            CountdownManager.getInstance().start(Constants.SMS_GLOBAL_KEY, ResendIntervalParser.getResendLeftSecs(object));
                            return;
                        }
                        startSmsCountdown(ResendIntervalParser.getResendLeftSecs(object));
                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity, msg, sessionId);
                        if (flowCallback != null) {
                            // The throttled case also moves the flow on to code entry, just as a
                            // successful send does.
                            flowCallback.onSmsCodeReady(phoneInput.getText().toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * 密码登录
     */
    private void loginWithPassword(final String username, String password) {
        showLoading();
        final long sessionId = LoginManager.getInstance().getSessionId();
        // The device id from DeviceIdUtils is sent along with the typed credentials.
        AccountApi.loginWithUsername(username, password, DeviceIdUtils.getDeviceId(hostActivity), new ResultCallback<UUser>() {
            @Override
            public void onSuccess(final UUser user) {
                Log.d("XSDK", "sdk login success");
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }
                        hideLoading();
                        // The quick name is the username as typed, not a name taken from the
                        // response.
                        user.setQuickName(username);
                        LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_login_suc", sessionId);
                        if (flowCallback != null) {
                            flowCallback.onPasswordLoginSuccess(user, sessionId);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                Log.e("XSDK", "sdk login failed. code:" + code + ";msg:" + msg);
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
            public void onFailureWithResponse(final int code, final String msg, final JSONObject json) {
                // Only codes that RevokeLoginFlow recognises take the revoke path. Every other
                // code is reported through onFailure as code 1 with the server message.
                if (!RevokeLoginFlow.isRevokeCode(code)) {
                    onFailure(1, msg);
                    return;
                }
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                            return;
                        }
                        hideLoading();
                        // flowCallback is passed as the RevokeCallback, which works because
                        // IPhoneLoginFlowCallback extends it, so the revoke flow reports back to
                        // the same host.
                        RevokeLoginFlow.handleResponse(RevokeLoginFlow.LoginType.NORMAL, 1, username, code, msg, json, sessionId, flowCallback);
                    }
                });
            }
        });
    }

    /**
     * Joins the required switch names with ", " into one warning line and returns null for an
     * empty list; onCreateView logs only a non-null result. Example: configType 2 with ["x", "y"]
     * gives "login entry config conflict. g_main_login_ui_type:2 needs x, y on.". A null list
     * throws NullPointerException at isEmpty.
     */
    static String buildConflictTip(int configType, List<String> switches) {
        if (switches.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : switches) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return "login entry config conflict. g_main_login_ui_type:" + configType + " needs " + sb + " on.";
    }

    /**
     * 登录信息配置
     */
    public static PayRuleFactory.PayRuleState getLoginEntryState() {
        // Every flag is read from GlobalConfig on each call, so the state reflects the
        // configuration at the moment onCreateView runs.
        boolean smsLoginEnabled = GlobalConfig.getInstance().isLoginSmsEnabled();
        boolean normalLoginEnabled = GlobalConfig.getInstance().isLoginNormalEnabled();
        boolean phonePwdLoginEnabled =  GlobalConfig.getInstance().isLoginPhonePwdEnabled();
        boolean normalRegisterEnabled = GlobalConfig.getInstance().isRegNormalEnabled();
        // The arguments are positional booleans, so their order must match PayRuleFactory.create's
        // parameters. Note that normalRegisterEnabled is passed before phonePwdLoginEnabled, unlike
        // the order of the locals above; swapping two of them still compiles.
        return PayRuleFactory.create(GlobalConfig.getInstance().getMainLoginUiType(), smsLoginEnabled, normalLoginEnabled, normalRegisterEnabled, phonePwdLoginEnabled, GlobalConfig.getInstance().isAutoRegisterEnabled(),
                GlobalConfig.getInstance().isOneLoginEnabled(), GlobalConfig.getInstance().isWxLoginEnabled(), GlobalConfig.getInstance().isQqLoginEnabled(),
                GlobalConfig.getInstance().isTapLoginEnabled(), GlobalConfig.getInstance().isOneLoginEnabled() && OneLoginHelper.getInstance().isOneLoginEnabled());
    }
    /**
     * Uses GONE rather than INVISIBLE, so hidden views take up no layout space.
     */
    static int visibilityOf(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public void setFlowCallback(IPhoneLoginFlowCallback callback) {
        this.flowCallback = callback;
    }

    /**
     * Stores the flag and also applies it at once when the back row already exists, so it works
     * both before and after view creation.
     */
    public void setHideBack(boolean hidden) {
        hideBack = hidden;
        if (backLayout != null) {
            backLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stores the number for onResume and sets the text at once when the input already exists.
     */
    public void setPhoneNumber(String phoneNumber) {
        pendingPhone = phoneNumber;
        if (phoneInput != null) {
            phoneInput.setText(phoneNumber);
        }
    }

    /**
     * Stores the name for onResume and sets the text at once when the input already exists.
     */
    public void setUsername(String username) {
        pendingUsername = username;
        if (usernameInput != null) {
            usernameInput.setText(username);
        }
    }

    public boolean isPhonePanelShown() {
        return phonePanelShown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view below are looked up by resource name strings through
        // ResourceUtils at runtime.
        int layoutId = ResourceUtils.getResourceID(hostActivity, "R.layout.ug_phone_login_view");
        View root = inflater.inflate(layoutId, container, false);

        TextView title = (TextView) ResourceUtils.findView(root, "R.id.ug_login_title");
        View phoneLogin = ResourceUtils.findView(root, "R.id.ug_phone_login_panel");
        View userLogin = ResourceUtils.findView(root, "R.id.ug_user_login_panel");
        TextView passwordLogin = (TextView) ResourceUtils.findView(root, "R.id.ug_password_login");
        passwordLogin.setClickable(true);
        loginButton = (Button) ResourceUtils.findView(root, "R.id.ug_login_ok");
        LinearLayout socials = (LinearLayout) ResourceUtils.findView(root, "R.id.ug_login_socials");
        RelativeLayout otherLoginTypes = (RelativeLayout) ResourceUtils.findView(root, "R.id.ug_other_login_types");
        // A conflict only produces a log warning; the screen is built anyway.
        String conflictTip = buildConflictTip(GlobalConfig.getInstance().getMainLoginUiType(), GlobalConfig.getInstance().getSwitches().getLoginStepKeys());
        if (conflictTip != null) {
            Log.w("XSDK", conflictTip);
        }

        final PayRuleFactory.PayRuleState state = getLoginEntryState();

        phoneLogin.setVisibility(visibilityOf(state.denied));
        phonePanelShown = state.denied;
        userLogin.setVisibility(visibilityOf(state.allowedWithCheck));
        // The shared login button is shown whenever either of the two input panels is shown.
        loginButton.setVisibility(visibilityOf(state.allowedWithCheck || state.denied));
        otherLoginTypes.setVisibility(visibilityOf(state.anyBlocked));
        passwordLogin.setVisibility(visibilityOf(state.deniedWithConfirm));

        // state.allowed chooses between two modes here, and the login button handler checks the
        // same flag again later. True means title and button texts for username/password login;
        // false means the phone number and SMS code texts.
        if (state.allowed) {
            title.setText(ResourceUtils.getString(hostActivity, "R.string.ug_login_title"));
            loginButton.setText(ResourceUtils.getString(hostActivity, "R.string.ug_login_ok"));
            socials.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams socialParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This turns CENTER_IN_PARENT on. The params object is replaced as a whole, so any
            // rules the layout file gave socials are dropped.
            socialParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            socials.setLayoutParams(socialParams);
            if (state.anyBlocked) {
                otherLoginTypes.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        } else {
            title.setText(ResourceUtils.getString(hostActivity, "R.string.ug_login_or_register"));
            passwordLogin.setText(ResourceUtils.getString(hostActivity, "R.string.ug_password_login"));
            loginButton.setText(ResourceUtils.getString(hostActivity, "R.string.ug_next_step"));
            socials.setGravity(Gravity.CENTER_VERTICAL);
            if (state.anyBlocked) {
                // The other-login row is centred only when passwordLogin is hidden.
                otherLoginTypes.setGravity(!state.deniedWithConfirm ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
            }
        }

        TextView phonePwdLogin = (TextView) ResourceUtils.findView(root, "R.id.ug_phone_pwd_login");
        phonePwdLogin.setClickable(true);
        phonePwdLogin.setVisibility(visibilityOf(state.exitFlag));
        phonePwdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onPhonePwdLoginClick();
                }
            }
        });

        ResourceUtils.findView(root, "R.id.ug_user_login_links").setVisibility(visibilityOf(state.anyAllowed));

        LinearLayout registerLink = (LinearLayout) ResourceUtils.findView(root, "R.id.ug_goto_register");
        registerLink.setClickable(true);
        registerLink.setVisibility(visibilityOf(state.allowedByAll));

        TextView forgetPassword = (TextView) ResourceUtils.findView(root, "R.id.ug_login_forget_password");
        forgetPassword.setClickable(true);
        forgetPassword.setVisibility(visibilityOf(state.checkRequired));

        phoneInput = (ExtendEditText) ResourceUtils.findView(root, "R.id.ug_phone_num");
        usernameInput = (ExtendEditText) ResourceUtils.findView(root, "R.id.ug_login_username");
        passwordInput = (ExtendEditText) ResourceUtils.findView(root, "R.id.ug_login_password");

        LinearLayout passwordSwitch = (LinearLayout) ResourceUtils.findView(root, "R.id.ug_password_switch");
        passwordSwitch.setClickable(true);
        final ImageView passwordSwitchImg = (ImageView) ResourceUtils.findView(root, "R.id.ug_password_switch_img");
        passwordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first so the input and the icon both follow the new value.
                passwordVisible = !passwordVisible;
                ActivityViewHelper.togglePasswordVisible(passwordInput, passwordVisible);
                if (passwordVisible) {
                    passwordSwitchImg.setImageResource(ResourceUtils.getResourceID(v.getContext(), "R.drawable.ug_password_show"));
                } else {
                    passwordSwitchImg.setImageResource(ResourceUtils.getResourceID(v.getContext(), "R.drawable.ug_password_hidden"));
                }
            }
        });

        TextView oneLogin = (TextView) ResourceUtils.findView(root, "R.id.ug_one_login");
        View oneLoginDivider = ResourceUtils.findView(root, "R.id.ug_one_login_divider");
        oneLogin.setClickable(true);
        oneLogin.setVisibility(visibilityOf(state.deniedWithTip));
        oneLoginDivider.setVisibility(visibilityOf(state.deniedWithTip));

        ImageView localOperator = (ImageView) ResourceUtils.findView(root, "R.id.ug_local_phone_login");
        ImageView smsLogin = (ImageView) ResourceUtils.findView(root, "R.id.ug_sms_login");
        ImageView autoRegister = (ImageView) ResourceUtils.findView(root, "R.id.ug_auto_register");
        ImageView wxLogin = (ImageView) ResourceUtils.findView(root, "R.id.ug_wx_login");
        ImageView qqLogin = (ImageView) ResourceUtils.findView(root, "R.id.ug_qq_login");
        ImageView tapLogin = (ImageView) ResourceUtils.findView(root, "R.id.ug_tap_login");
        TextView register = (TextView) ResourceUtils.findView(root, "R.id.ug_user_register");

        register.setClickable(true);
        tapLogin.setClickable(true);
        wxLogin.setClickable(true);
        qqLogin.setClickable(true);
        autoRegister.setClickable(true);
        smsLogin.setClickable(true);
        localOperator.setClickable(true);

        register.setVisibility(visibilityOf(state.soleRestriction));
        wxLogin.setVisibility(visibilityOf(state.restrictedModel));
        tapLogin.setVisibility(visibilityOf(state.playTimeLimit));
        qqLogin.setVisibility(visibilityOf(state.antiAddiction));
        autoRegister.setVisibility(visibilityOf(state.limitTypeB));
        localOperator.setVisibility(visibilityOf(state.finalBlock));
        smsLogin.setVisibility(visibilityOf(state.exempt));

        backLayout = (LinearLayout) ResourceUtils.findView(root, "R.id.ug_login_back");
        // Applies hideBack, which setHideBack may have changed before the view existed.
        backLayout.setVisibility(hideBack ? View.GONE : View.VISIBLE);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onBackClick();
                }
            }
        });

        // protocolCheck is set up before any click handler is attached, because nearly every
        // handler reads isChecked() first.
        protocolCheck = ActivityViewHelper.setupProtocolCheck(hostActivity, root);
        loginStateListener = ActivityViewHelper.bindCheckBox(protocolCheck);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement check comes before any validation, so nothing is validated or sent
                // while the box is unchecked.
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // This is the same state.allowed flag that chose the texts above, so each mode
                // validates the fields it shows.
                if (state.allowed) {
                    // A true result from rejectIfEmpty ends the click; the same pattern guards
                    // the password and phone inputs.
                    if (ActivityViewHelper.rejectIfEmpty(hostActivity, usernameInput, "R.string.ug_username_empty")) {
                        return;
                    }
                    if (ActivityViewHelper.rejectIfEmpty(hostActivity, passwordInput, "R.string.ug_password_empty")) {
                        return;
                    }
                    // Only the password's length is checked here; the username is only required to
                    // be non-empty.
                    if (!InputValidator.isPasswordLengthValid(passwordInput.getText().toString())) {
                        ResourceUtils.showToast(hostActivity, "R.string.ug_password_length_invalid");
                        return;
                    }
                    loginWithPassword(usernameInput.getText().toString(), passwordInput.getText().toString());
                    return;
                }
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, phoneInput, "R.string.ug_phone_empty")) {
                    return;
                }
                if (!InputValidator.isValidPhone(phoneInput.getText().toString())) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_phone_num_invalid");
                    return;
                }
                // A non-null record under the shared key means a code was requested and the
                // countdown is still held. In that case no request is sent, and the flow goes
                // straight to code entry with the typed number.
                CountdownManager.Countdown record = CountdownManager.getInstance().get(Constants.SMS_GLOBAL_KEY);
                if (record != null) {
                    if (flowCallback != null) {
                        flowCallback.onSmsCodeReady(phoneInput.getText().toString());
                    }
                    return;
                }
                // A new code is requested only when the agreement is checked, the number is valid
                // and no countdown record exists.
                sendSmsCode(phoneInput.getText().toString());
            }
        });

        smsLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (flowCallback != null) {
                    flowCallback.onSmsLoginClick();
                }
            }
        });

        // Neither one-login entry checks the agreement box; both go straight to onOneLoginClick.
        oneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onOneLoginClick();
                }
            }
        });
        localOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onOneLoginClick();
                }
            }
        });

        qqLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The session id is captured at click time and passed on. These third-party
                // results go to flowCallback without a current-session check or a runOnUiThread
                // hop.
                final long sessionId = LoginManager.getInstance().getSessionId();
                // The QQ, WeChat and Tap entries call showCancelableLoading before handing off,
                // whereas the SDK's own requests call showLoading.
                showCancelableLoading();
                QQLoginManager.getInstance().startQqLogin(hostActivity, new QQLoginCallback() {
                    @Override
                    public void onUserLoaded(UUser user) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginSuccess(user, sessionId);
                        }
                    }

                    @Override
                    public void onCancel() {
                        hideLoading();
                        // A cancel and a failure with an error are both reported as
                        // onLoginCancelled, so the host cannot tell them apart.
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }
                });
            }
        });

        wxLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                final long sessionId = LoginManager.getInstance().getSessionId();
                showCancelableLoading();
                WxLoginManager.getInstance().login(hostActivity, new SessionListener() {
                    @Override
                    public void onSuccess(UUser user) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginSuccess(user, sessionId);
                        }
                    }

                    @Override
                    public void onCancel() {
                        hideLoading();
                        // As with QQ, a cancel and a failure both end in onLoginCancelled.
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }
                });
            }
        });

        tapLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                final long sessionId = LoginManager.getInstance().getSessionId();
                showCancelableLoading();
                TapLoginManager.getInstance().login(hostActivity, new AccountListener() {
                    @Override
                    public void onCancel() {
                        hideLoading();
                        // A Tap cancel and a Tap failure are also both reported as
                        // onLoginCancelled.
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }

                    @Override
                    public void onLoginSuccess(UUser user) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginSuccess(user, sessionId);
                        }
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        hideLoading();
                        if (flowCallback != null) {
                            flowCallback.onLoginCancelled(sessionId);
                        }
                    }
                });
            }
        });

        autoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(hostActivity, ResourceUtils.getString(hostActivity, "R.string.ug_protocol_toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading();
                final long sessionId = LoginManager.getInstance().getSessionId();
                // Auto registration sends only the device id; none of the inputs are read or
                // validated.
                AccountApi.autoRegister(DeviceIdUtils.getDeviceId(hostActivity), new ResultCallback<UUser>() {
                    @Override
                    public void onSuccess(final UUser user) {
                        Log.d("XSDK", "sdk register with auto success");
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                                    return;
                                }
                                hideLoading();
                                // Unlike password login, the quick name here comes from the user
                                // name returned by the server.
                                user.setQuickName(user.getName());
                                LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_register_suc", sessionId);
                                if (flowCallback != null) {
                                    flowCallback.onAutoRegistered(user, sessionId);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String msg) {
                        Log.e("XSDK", "sdk register with auto failed. code:" + code + ";msg:" + msg);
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
                });
            }
        });

        // The register text and the register link row both lead to the same onRegisterClick.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onRegisterClick();
                }
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onRegisterClick();
                }
            }
        });

        passwordLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onPasswordLoginClick();
                }
            }
        });

        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onForgetPasswordClick();
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener tied to the checkbox being destroyed, then clears the field so a
        // recreated view binds its own.
        LoginStateManager.getInstance().removeListener(loginStateListener);
        loginStateListener = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Each time the fragment is shown again, ActivityViewHelper.syncCheckBox brings the
            // checkbox back in line. Nothing is done on hide.
            ActivityViewHelper.syncCheckBox(protocolCheck);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Empty or null pending values are skipped, so onResume never clears text the user has
        // typed.
        if (!TextUtils.isEmpty(pendingPhone)) {
            setPhoneNumber(pendingPhone);
        }
        if (!TextUtils.isEmpty(pendingUsername)) {
            setUsername(pendingUsername);
        }
    }

    /**
     * 手机号登录flowcallback
     */
    public interface IPhoneLoginFlowCallback extends RevokeLoginFlow.RevokeCallback {
        /**
         * session is the LoginManager id captured when the QQ, WeChat or Tap attempt started.
         */
        void onLoginSuccess(UUser user, long session);

        /**
         * Called for both cancels and failures of the third-party logins, and carries the session
         * captured at click time.
         */
        void onLoginCancelled(long session);

        /**
         * Reached only from auto registration, after the quick name has been set from the returned
         * name.
         */
        void onAutoRegistered(UUser user, long session);

        void onSmsLoginClick();

        void onOneLoginClick();

        void onBackClick();

        void onPhonePwdLoginClick();

        /**
         * Receives the phone input's text when a code was just sent, when sending was throttled,
         * or when a countdown was still running.
         */
        void onSmsCodeReady(String phoneNumber);

        void onPasswordLoginClick();

        /**
         * Reached only from the password path, after the typed username has been stored as the
         * quick name and the success tip shown.
         */
        void onPasswordLoginSuccess(UUser user, long session);

        void onForgetPasswordClick();

        void onRegisterClick();
    }
}
