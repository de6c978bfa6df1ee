/*
 * Runs the multi-page login flow as a stack of fragments inside one dialog, and serves as the
 * callback for every page. initPages picks the first page from the last saved account, and pages
 * then push or pop one another. Every login result funnels into handleLoginResult, which may add
 * the phone-bind or real-name page before finishLogin runs. The handedOver flag and the session id
 * captured at construction decide whether late results are ignored and whether closing the dialog
 * reports that the login UI was closed.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.ui.activities.fragments.AutoRegisterTipFragment;
import com.game.sdk.ui.activities.fragments.LoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneBindFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;
import com.game.sdk.ui.activities.fragments.PhonePwdLoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneSmsLoginFragment;
import com.game.sdk.ui.activities.fragments.QuickLoginFragment;
import com.game.sdk.ui.activities.fragments.RealNameFragment;
import com.game.sdk.ui.activities.fragments.SMSCodeFragment;
import com.game.sdk.ui.activities.fragments.UserRegisterFragment;

public class LoginDialog extends BaseDialog implements QuickLoginFragment.IQuickLoginFlowCallback,
        LoginFragment.ILoginFlowCallback,
        PhoneLoginFragment.IPhoneLoginFlowCallback,
        SMSCodeFragment.ISMSCodeFlowCallback,
        UserRegisterFragment.IRegisterFlowCallback,
        PhoneBindFragment.IPhoneBindFlowCallback,
        RealNameFragment.IRealNameFlowCallback,
        AutoRegisterTipFragment.IAutoRegisterTipFlowCallback,
        PhoneSmsLoginFragment.IPhoneSmsLoginFlowCallback,
        PhonePwdLoginFragment.IPhonePwdLoginFlowCallback,
        RevokeLoginFlow.RevokeCallback {

    // 构造时的登录 session id, 关闭时据此判断本 session 是否仍是当前 session.
    private final long startSessionId;
    // 本次登录是否已交给后续流程; 为 true 时忽略后续登录结果, 关闭时也不再通知登录界面关闭.
    boolean handedOver = false;
    // 有上次账号时是否优先展示一键登录页.
    private final boolean quickLoginFirst;
    // 是否用上次账号预填登录页.
    private final boolean restoreLastAccount;

    public LoginDialog(Activity activity, boolean quickLoginFirst, boolean restoreLastAccount) {
        super(activity);
        this.quickLoginFirst = quickLoginFirst;
        this.restoreLastAccount = restoreLastAccount;
        // Captures the session id that is current at construction. onDestroyPage later passes it
        // to isCurrentSession.
        this.startSessionId = LoginManager.getInstance().getSessionId();
    }

    @Override
    protected boolean isPageMaskVisible() {
        return true;
    }

    @Override
    protected void onRootBack() {
        ResourceUtils.showTip(getContext(), "R.string.ug_login_back_tip");
    }

    /**
     * Each page instance is resolved once in initPages and then reused. Callers reset the phone
     * and username prefill before each push so values from an earlier visit do not stay.
     */
    private QuickLoginFragment quickLoginFragment;
    private LoginFragment loginFragment;
    private PhoneLoginFragment phoneLoginFragment;
    private SMSCodeFragment smsCodeFragment;
    private UserRegisterFragment registerFragment;
    private PhoneBindFragment phoneBindFragment;
    /**
     * Package-private so OnPhoneLoginSuccess can push the real-name page directly.
     */
    RealNameFragment realNameFragment;
    private AutoRegisterTipFragment autoRegisterTipFragment;
    private PhoneSmsLoginFragment phoneSmsLoginFragment;
    private PhonePwdLoginFragment phonePwdLoginFragment;

    @Override
    protected void initPages() {
        // These lookups must run before openLoginPage or addFragment below, because both
        // dereference the fields.
        quickLoginFragment = findFragment(QuickLoginFragment.class);
        phoneLoginFragment = findFragment(PhoneLoginFragment.class);
        smsCodeFragment = findFragment(SMSCodeFragment.class);
        loginFragment = findFragment(LoginFragment.class);
        registerFragment = findFragment(UserRegisterFragment.class);
        phoneBindFragment = findFragment(PhoneBindFragment.class);
        realNameFragment = findFragment(RealNameFragment.class);
        autoRegisterTipFragment = findFragment(AutoRegisterTipFragment.class);
        phoneSmsLoginFragment = findFragment(PhoneSmsLoginFragment.class);
        phonePwdLoginFragment = findFragment(PhonePwdLoginFragment.class);

        AccountStore.Account account = AccountStore.getInstance().getLatestAccount();
        // 有上次账号且优先一键登录时展示一键登录页, 否则进入登录页 (按需预填上次账号).
        if (account != null && quickLoginFirst) {
            addFragment(quickLoginFragment);
        } else {
            openLoginPage(!restoreLastAccount ? null : account);
        }
    }

    private void checkRealNameThenFinish() {
        UUser user = LoginManager.getInstance().getCurrentUser();

        // The real-name page appears only when the global switch is on and the current user still
        // needs verification. Otherwise login ends at once.
        if (GlobalConfig.getInstance().isIdcLoginEnabled() && user.isNeedRealName()) {
            addFragment(realNameFragment);
        } else {
            finishLogin();
        }
    }

    private void continueAfterLogin() {
        // Shared continuation for a successful phone bind and for the close click. Both resume at
        // the real-name check.
        checkRealNameThenFinish();
    }

    // 把回退栈弹回登录首屏; 首屏是一键登录页时切换到重置后的手机登录页.
    private void popToRoot() {
        // Does nothing once the dialog is dismissed, because revoke outcomes and close requests
        // can arrive afterwards.
        if (isDismissed()) return;
        FragmentManager fm = getSupportFragmentManager();
        int depth;
        // 逐个出栈, 直到回退栈不再缩短
        do {
            depth = fm.getBackStackEntryCount();
            popBackStack();
            // Executing at once lets the next count reflect this pop. The loop ends when a pop no
            // longer shrinks the back stack, which leaves only the root entry.
            fm.executePendingTransactions();
        } while (fm.getBackStackEntryCount() < depth);

        // When the root left behind is the quick-login page, it is swapped for a cleared
        // phone-login page marked as root.
        if (ActivityViewHelper.findTopFragment(fm) == quickLoginFragment) {
            phoneLoginFragment.setHideBack(true);
            phoneLoginFragment.setPhoneNumber("");
            phoneLoginFragment.setUsername("");
            ActivityViewHelper.switchFragment(this, quickLoginFragment, phoneLoginFragment);
            fm.executePendingTransactions();
        }
    }

    /**
     * 结束登录流程. 流程: <br/>
     * 1. 标记 handedOver; <br/>
     * 2. dismiss 登录弹窗; <br/>
     * 3. 通知 LoginManager.onLoginSuccess().
     */
    final void finishLogin() {
        // handedOver is set before dismiss so that onDestroyPage, if the dismiss triggers it,
        // skips the onLoginUiClosed notification.
        handedOver = true;
        dismiss();
        LoginManager.getInstance().onLoginSuccess();
    }

    /**
     * Serves both the SMS-code submission and the phone login callback. It sends phone, captcha
     * and device id to the phone-login API.
     */
    private void loginWithPhone(String phone, String captcha) {
        showLoading();

        // A missing or empty setting counts as enabled. Only a value other than "true" (compared
        // case-insensitively), such as "false", turns auto-registration off.
        String registerOpen = GlobalConfig.getInstance().getLocalConfig("ug.phone.login.auto.register");
        // The session id is taken at request time and carried by the callback, so the UI-thread
        // runnables can drop a response that belongs to an older session.
        long sessionId = LoginManager.getInstance().getSessionId();

        AccountApi.loginWithPhone(phone, captcha, DeviceIdUtils.getDeviceId(getContext()),
                TextUtils.isEmpty(registerOpen) || "true".equalsIgnoreCase(registerOpen), new PhoneLoginCallback(this,
                        sessionId,
                        phone));
    }

    private void handleLoginResult(UUser user, long sessionId) {
        // A result that arrives after finishLogin, onOneLoginClick or onRealNameVerified has set
        // handedOver is dropped before it reaches LoginManager.
        if (handedOver) {
            Log.w("XSDK", "login result ignored. this login is already handed over.");
            return;
        }
        // LoginManager decides whether the result belongs to the current session and is accepted.
        // When it returns false, this dialog does nothing more.
        if (!LoginManager.getInstance().handleLoginResult(user, sessionId)) return;

        // The phone-bind page is offered only when binding is enabled and the user needs binding.
        // Otherwise the flow goes straight to the real-name check.
        if (GlobalConfig.getInstance().isBindEnabled() && user.isNeedBind()) {
            addFragment(phoneBindFragment);
        } else {
            checkRealNameThenFinish();
        }
    }

    @Override
    public void onForgetPasswordClick() {
        new FindPasswordDialog(activity).show();
    }

    @Override
    public void onAccountSelected(AccountStore.Account account) {
        // 按上次登录方式决定进入账号密码页或手机登录页, 并预填账号.
        LoginRouter.Route route = LoginRouter.resolve(account.getLoginType(), PhoneLoginFragment.getLoginEntryState());
        // The account name is the prefill value, whichever field the route selects.
        String name = account.getName();

        if (route.page == LoginRouter.PageType.ACCOUNT_PASSWORD_PAGE) {
            loginFragment.setPhoneLoginHidden(false);
            loginFragment.setUsername(name);
            addFragment(loginFragment);
        } else {
            // Opened from the account list, so the phone page is pushed as a non-root page.
            phoneLoginFragment.setHideBack(false);
            // Exactly one of phone and username gets the name, or neither does. The other field is
            // cleared so nothing from an earlier visit remains.
            phoneLoginFragment.setPhoneNumber(route.field == LoginRouter.InitialField.PHONE ? name : "");
            phoneLoginFragment.setUsername(route.field == LoginRouter.InitialField.USERNAME ? name : "");
            addFragment(phoneLoginFragment);
        }
    }

    /**
     * Without a usable account name, only the unfilled phone page is pushed. With one, the phone
     * page is always the base. When the route asks for the account-password page, the username
     * goes there instead, and that page sits above an empty phone page so going back lands on it.
     */
    void openLoginPage(AccountStore.Account account) {
        if (account != null && !TextUtils.isEmpty(account.getName())) {
            LoginRouter.Route route = LoginRouter.resolve(account.getLoginType(), PhoneLoginFragment.getLoginEntryState());
            String name = account.getName();
            boolean mainPanel = route.page == LoginRouter.PageType.MAIN_PANEL;

            phoneLoginFragment.setHideBack(true);
            phoneLoginFragment.setPhoneNumber(mainPanel && route.field == LoginRouter.InitialField.PHONE ? name : "");
            phoneLoginFragment.setUsername(mainPanel && route.field == LoginRouter.InitialField.USERNAME ? name : "");
            addFragment(phoneLoginFragment);

            // 需要账号密码登录时, 在手机登录页之上再打开账号密码页
            if (!mainPanel) {
                loginFragment.setPhoneLoginHidden(false);
                loginFragment.setUsername(name);
                addFragment(loginFragment);
            }
            return;
        }
        addFragment(phoneLoginFragment);
    }

    @Override
    public void onOneLoginClick() {
        // Hands over the same way finishLogin does, but the result comes from the one-tap flow,
        // which starts on the host activity after this dialog is gone.
        handedOver = true;
        dismiss();
        OneLoginHelper.getInstance().startLogin(LoginManager.getInstance().getHostActivity());
    }

    @Override
    public void onAutoRegistered(UUser user, long sessionId) {
        autoRegisterTipFragment.showUser(user, sessionId);
        addFragment(autoRegisterTipFragment);
    }

    @Override
    public void onRealNameVerified(UUser user, boolean underflow) {
        // The dialog closes before the age check, so any tip is shown on the host activity rather
        // than inside this dialog.
        handedOver = true;
        dismiss();

        // Users aged 18 or over finish login immediately. For younger users the outcome waits for
        // the tip's confirm button.
        if (user.getAge() >= 18) {
            LoginManager.getInstance().onLoginSuccess();
        } else {
            // 未成年时弹实名提示, 确认后按 underflow 退出游戏或继续登录
            CharSequence msg = RealNameVerifier.buildRealNameTip(LoginManager.getInstance().getHostActivity(),
                    user.getAge(), underflow);

            RealNameTipDialog.showWithDefaultButton(LoginManager.getInstance().getHostActivity(), msg, !underflow,
                    new RealNameTipDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            if (underflow) {
                                SdkManager.getInstance().exit();
                            } else {
                                LoginManager.getInstance().onLoginSuccess();
                            }
                        }
                    });
        }
    }

    @Override
    public void onForgetPassword() {
        new FindPasswordDialog(activity).show();
    }

    @Override
    public void onForgotPassword() {
        onForgetPasswordClick();
    }

    @Override
    public void onSwitchToLogin(boolean fromSms) {
        // When the user comes from the SMS page, the phone page is pushed as a non-root page. Both
        // prefill fields are cleared.
        phoneLoginFragment.setHideBack(!fromSms);
        phoneLoginFragment.setPhoneNumber("");
        phoneLoginFragment.setUsername("");

        addFragment(phoneLoginFragment);
    }

    @Override
    public void onBackClick() {
        popBackStack();
    }

    @Override
    public void onLoginSucceeded(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onOutcome(RevokeLoginFlow.Outcome outcome, int code, String message, long sessionId) {
        // 只处理落到登录首屏的结果; ROOT_WITH_TIP 时额外提示.
        if (outcome != RevokeLoginFlow.Outcome.ROOT && outcome != RevokeLoginFlow.Outcome.ROOT_WITH_TIP) {
            Log.w("XSDK", "removal landing ignored on the login page. landing:" + outcome);
            return;
        }
        popToRoot();
        if (outcome == RevokeLoginFlow.Outcome.ROOT_WITH_TIP) {
            // Only ROOT_WITH_TIP shows the message. ROOT just unwinds to the first page.
            LoginManager.getInstance().showLoginTip(getContext(), message, sessionId);
        }
    }

    @Override
    public void onCloseClick() {
        continueAfterLogin();
    }

    @Override
    public void onSmsCodeReady(String phoneNum) {
        smsCodeFragment.setPhone(phoneNum);
        addFragment(smsCodeFragment);
    }

    @Override
    public void onSmsLoginClick() {
        addFragment(phoneSmsLoginFragment);
    }

    @Override
    public void onPhonePwdLoginClick() {
        addFragment(phonePwdLoginFragment);
    }

    @Override
    public void onRegister() {
        addFragment(registerFragment);
    }

    @Override
    public void onSmsLoginClicked() {
        // If the phone-login page is second in the stack and reports isPhonePanelShown,
        // LoginModes maps that to BACK. The stack is then popped instead of pushing another SMS
        // page.
        Fragment second = ActivityViewHelper.findSecondFragment(getSupportFragmentManager());
        if (LoginModes.toMode(second == phoneLoginFragment && phoneLoginFragment.isPhonePanelShown()) == LoginModes.LoginMode.BACK) {
            popBackStack();
            return;
        }

        // 未同意协议时只提示, 不进入短信登录.
        if (!LoginStateManager.getInstance().isAgreed()) {
            Toast.makeText(getContext(), ResourceUtils.getString(getContext(), "R.string.ug_protocol_toast"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        addFragment(phoneSmsLoginFragment);
    }

    @Override
    public void onPasswordLoginClick() {
        addFragment(loginFragment);
    }

    @Override
    public void onSmsLoginBack() {
        popBackStack();
    }

    @Override
    public void onLogin(String phone, String captcha) {
        loginWithPhone(phone, captcha);
    }

    @Override
    public void onLoginSuccess(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onCloseRequested() {
        // The current user and the agreement are cleared before unwinding, so the root page
        // starts signed out and unchecked.
        LoginManager.getInstance().clearCurrentUser();
        LoginStateManager.getInstance().clearAgreement();
        popToRoot();
    }

    @Override
    protected void onDestroyPage(boolean isHostDestroyed) {
        LoginManager manager = LoginManager.getInstance();

        // Unregistration happens on every path, including when the host is destroyed.
        manager.unregisterLoginSurface(this);

        // When the host activity is being destroyed, LoginManager receives onHostDestroyed
        // instead, and the UI-closed notification is skipped.
        if (isHostDestroyed) {
            manager.onHostDestroyed(activity);
            return;
        }

        // 仅在未交接且仍是当前 session 时通知登录界面关闭.
        if (!handedOver && manager.isCurrentSession(startSessionId)) manager.onLoginUiClosed();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onBackToLogin() {
        popBackStack();
    }

    @Override
    public void onBackRequested() {
        popBackStack();
    }

    @Override
    public void onRegisterClick() {
        addFragment(registerFragment);
    }

    @Override
    public void onRegisterSuccess(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onBack() {
        popBackStack();
    }

    @Override
    public void onSubmitCode(String phone, String captcha) {
        loginWithPhone(phone, captcha);
    }

    @Override
    public void onPhoneLogin() {
        // The username page sits above the phone page, except on the account-list route, where
        // it sits above the quick-login page and the phone page is pushed instead.
        if (ActivityViewHelper.findSecondFragment(getSupportFragmentManager()) != phoneLoginFragment) {
            onSwitchToLogin(true);
            return;
        }
        popBackStack();
    }

    @Override
    public void onLoginCancelled(long sessionId) {
        LoginManager.getInstance().showLoginTip(getContext(), "R.string.ug_social_login_failed", sessionId);
    }

    public boolean isOnRealNameOrBindPage() {
        Fragment top = ActivityViewHelper.findTopFragment(getSupportFragmentManager());
        // True only when the real-name or phone-bind page is on top. A null top returns false.
        return top != null && (top == realNameFragment || top == phoneBindFragment);
    }

    @Override
    protected void attachPage(Fragment fragment) {
        // Gives each known page type this dialog as its callback when the page is attached. A page
        // type not listed here gets no callback.
        if (fragment instanceof QuickLoginFragment) {
            ((QuickLoginFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).setCallback(this);
        } else if (fragment instanceof PhoneLoginFragment) {
            ((PhoneLoginFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof SMSCodeFragment) {
            ((SMSCodeFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof UserRegisterFragment) {
            ((UserRegisterFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof PhoneBindFragment) {
            ((PhoneBindFragment) fragment).setCallback(this);
        } else if (fragment instanceof RealNameFragment) {
            ((RealNameFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof AutoRegisterTipFragment) {
            ((AutoRegisterTipFragment) fragment).setCallback(this);
        } else if (fragment instanceof PhoneSmsLoginFragment) {
            ((PhoneSmsLoginFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof PhonePwdLoginFragment) {
            ((PhonePwdLoginFragment) fragment).setFlowCallback(this);
        }
    }

    @Override
    public void onBindSuccess() {
        continueAfterLogin();
    }

    public void smsLoginResult(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onUsernameLoginSuccess(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onClose(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onPasswordLoginSuccess(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void onPhonePasswordLoginSuccess(UUser user, long sessionId) {
        handleLoginResult(user, sessionId);
    }

    @Override
    public void show() {
        super.show();
        // Registers after super.show. This pairs with unregisterLoginSurface in onDestroyPage.
        LoginManager.getInstance().registerSurface(this);
    }
}
