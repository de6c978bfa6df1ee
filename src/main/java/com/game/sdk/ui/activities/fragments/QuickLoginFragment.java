/*
 * Shows the most recent stored account as a one-tap login card and handles what happens when it is
 * tapped. refreshAccount fills the icon, name and last-login label from an AccountStore account
 * and records it in lastAccount, which quickLogin, the account picker and onHiddenChanged all
 * read. quickLogin hands over to the flow callback when there is no usable account or no token;
 * otherwise it runs a token login whose results are filtered by the LoginManager session id
 * captured at its start. Every navigation decision goes through IQuickLoginFlowCallback, and each
 * use of it is null-checked, so taps before setFlowCallback do nothing.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AccountListDialog;
import com.game.sdk.login.AccountStore;
import com.game.sdk.login.AppUtils;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.RelativeTimeFormatter;
import com.game.sdk.login.RevokeLoginFlow;
import com.game.sdk.login.TokenLoginFlow;

/**
 * 快捷登录界面.
 */

public class QuickLoginFragment extends BasePageFragment {
    /**
     * Contract for the hosting flow. It also extends RevokeLoginFlow.RevokeCallback, which is why
     * the same object is passed as the last argument to TokenLoginFlow.startTokenLogin.
     */
    public interface IQuickLoginFlowCallback extends RevokeLoginFlow.RevokeCallback {
        void onAccountSelected(AccountStore.Account account);

        void onLoginSucceeded(UUser user, long sessionId);

        /**
         * quickLogin and the other-login button pass true. The picker passes false after the
         * displayed account is deleted and no other stored account remains.
         */
        void onSwitchToLogin(boolean moveToLoginFragment);
    }

    private IQuickLoginFlowCallback flowCallback;

    private TextView lastLoginTime;
    private Button loginButton;
    private TextView accountName;
    private ImageView accountImage;

    /**
     * Account currently displayed. When it is null, quickLogin redirects instead of logging in.
     */
    private AccountStore.Account lastAccount;
    /**
     * Kept only so the delete handler can close the picker once the last stored account is gone.
     */
    private AccountListDialog accountPicker;

    public void setFlowCallback(IQuickLoginFlowCallback callback) {
        flowCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_quick_login_view"), container,
                false);

        accountName = (TextView) ResourceUtils.findView(view, "R.id.ug_selected_account");
        lastLoginTime = (TextView) ResourceUtils.findView(view, "R.id.ug_last_time");
        accountImage = (ImageView) ResourceUtils.findView(view, "R.id.ug_quick_login_img");

        //修改帐号
        LinearLayout accountButton = (LinearLayout)ResourceUtils.findView(view,"R.id.btn_curr_account");
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing an account in the picker only redisplays it; no login starts until the
                // login button is tapped.
                accountPicker = AccountListDialog.open(hostActivity, new AccountListDialog.AccountActionListener() {
                    @Override
                    public void onAccountSelected(AccountStore.Account account) {
                        refreshAccount(account);
                    }

                    @Override
                    public void onAccountDeleted(AccountStore.Account account) {
                        // Deleting any account other than the displayed one leaves this screen
                        // unchanged.
                        if (!account.getUid().equals(lastAccount.getUid())) {
                            return;
                        }

                        // Falls back to the newest remaining account. With none left, the picker
                        // is closed and the flow is sent to the full login page without moving
                        // fragments.
                        lastAccount = AccountStore.getInstance().getLatestAccount();
                        if (lastAccount == null) {
                            if (accountPicker != null) {
                                accountPicker.closeDialog();
                            }

                            if (flowCallback != null) {
                                flowCallback.onSwitchToLogin(false);
                            }
                        } else {
                            refreshAccount(AccountStore.getInstance().getLatestAccount());
                        }
                    }
                });
            }
        });

        TextView otherLoginButton = (TextView) ResourceUtils.findView(view, "R.id.ug_other_login");
        otherLoginButton.setClickable(true);
        otherLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onSwitchToLogin(true);
                }
            }
        });

        loginButton = (Button) ResourceUtils.findView(view, "R.id.ug_login_ok");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickLogin();
            }
        });

        // Initial fill. onHiddenChanged repeats it so that an account changed elsewhere shows when
        // this fragment is revealed again.
        refreshAccount(AccountStore.getInstance().getLatestAccount());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getView() is null before onCreateView, when the text views that refreshAccount writes to
        // do not exist yet.
        if (!hidden && getView() != null) {
            refreshAccount(AccountStore.getInstance().getLatestAccount());
        }
    }

    /**
     * Sets lastAccount even for null so quickLogin sees the cleared state. A null account blanks
     * both labels but leaves the previous icon in place.
     */
    private void refreshAccount(AccountStore.Account account) {
        lastAccount = account;
        if (account != null) {
            // The login type picks the icon, and only a phone login masks the name through
            // AppUtils.maskPhone. The default label sits in the middle, but Java still tries every
            // case first, so WeiXin and QQ reach their own branches; any other value, for example
            // Silent, gets the generic user icon.
            switch (account.getLoginType()) {
                case Constants.LoginType.Phone:
                    accountImage.setImageResource(ResourceUtils.getResourceID(hostActivity,
                            "R.drawable.ug_common_iphone"));
                    accountName.setText(AppUtils.maskPhone(account.getName()));
                    break;
                case Constants.LoginType.TapTap:
                    accountImage.setImageResource(ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_login_tap"));
                    accountName.setText(account.getName());
                    break;
                default:
                    accountImage.setImageResource(ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_login_user"));
                    accountName.setText(account.getName());
                    break;
                case Constants.LoginType.WeiXin:
                    accountImage.setImageResource(ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_login_wx"));
                    accountName.setText(account.getName());
                    break;
                case Constants.LoginType.QQ:
                    accountImage.setImageResource(ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_login_qq"));
                    accountName.setText(account.getName());
                    break;
            }
            RelativeTimeFormatter.showLastLoginTime(lastLoginTime, hostActivity, account.getLastLoginTime());
        } else {
            accountName.setText("");
            lastLoginTime.setText("");
        }
    }

    private void quickLogin() {
        // A login type of zero or below is treated like no account: a toast, then a handover to
        // the full login page.
        if (lastAccount == null || lastAccount.getLoginType() <= 0) {
            Log.e("XSDK", "the lastAccount is null. can not login");
            ResourceUtils.showToast(hostActivity, "R.string.ug_auto_login_failed");

            if (flowCallback != null) {
                flowCallback.onSwitchToLogin(true);
            }

            return;
        }

        // Without a stored token, the account is handed back through onAccountSelected so the flow
        // can log in with it filled in, instead of attempting a token login.
        if (android.text.TextUtils.isEmpty(lastAccount.getToken())) {
            Log.d("XSDK", "quick login account has no token. goto login with account filled.");
            if (flowCallback != null) {
                flowCallback.onAccountSelected(lastAccount);
            }
            return;
        }

        // The session id and the account are captured before the async call. The callbacks then
        // use the account this attempt started with, even if the picker later changes lastAccount.
        final long sessionId = LoginManager.getInstance().getSessionId();
        final AccountStore.Account account = lastAccount;

        // Paired with hideLoading in runOnMainThread, which runs only while this session is still
        // current.
        showLoading();
        TokenLoginFlow.startTokenLogin(hostActivity, RevokeLoginFlow.LoginType.NORMAL, account, sessionId, new TokenLoginFlow.LoginCallback() {
            @Override
            public void onCodeFailure(int code, String msg, long sessionId) {
                LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_web_load_failed_tip", sessionId);
            }

            @Override
            public void runOnMainThread(final Runnable runnable) {
                // Deferred through ResourceUtils.runLater. runnable always runs, whereas
                // hideLoading runs only when sessionId is still the current session.
                ResourceUtils.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (LoginManager.getInstance().isCurrentSession(sessionId)) {
                            hideLoading();
                        }

                        runnable.run();
                    }
                });
            }

            @Override
            public void onError(int code, String errorMessage, long sessionId) {
                LoginManager.getInstance().showLoginTip(hostActivity, errorMessage, sessionId);
            }

            @Override
            public void onSuccess(UUser user, long sessionId) {
                if (flowCallback != null) {
                    flowCallback.onLoginSucceeded(user, sessionId);
                }
            }

            @Override
            public void onTokenInvalid(String errorMessage, long sessionId) {
                // A rejected token sends the same account back through onAccountSelected, but only
                // if this attempt still owns the current session. Otherwise the rejection is just
                // logged.
                if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                    Log.d("XSDK", "quick login rejected after the login is over. no fallback to the login page.");
                    return;
                }

                if (flowCallback != null) {
                    flowCallback.onAccountSelected(account);
                }
            }
        }, flowCallback);
    }
}
