/*
 * Runs username and password login. The form is checked locally, then AccountApi.loginWithUsername
 * is called with the device id, and the result is routed back on the UI thread. Every result is
 * tied to the LoginManager session id read when the request started, and is dropped if that
 * session is no longer current. Success shows a tip and calls onUsernameLoginSuccess, failure shows
 * the message, and revoke codes go to RevokeLoginFlow with the callback. A prefilled username and
 * the phone login visibility can be set before the view exists; they are stored and applied when
 * the view is built or resumed.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.DeviceIdUtils;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.RevokeLoginFlow;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.ui.widgets.ExtendEditText;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginFragment extends BasePageFragment
{
    /**
     * Host listener for navigation taps and login results. It also serves as the RevokeCallback
     * passed to RevokeLoginFlow. While null, navigation taps do nothing and success is not
     * reported.
     */
    ILoginFlowCallback callback;

    private ExtendEditText usernameInput;

    private ExtendEditText passwordInput;

    /**
     * Kept as a field so setPhoneLoginHidden can change its visibility after onCreateView.
     */
    private LinearLayout loginWithPhoneView;

    /**
     * 密码是否可见。默认密码不可见
     */
    private boolean passwordVisible = false;

    /**
     * Username waiting to be shown in the input. It is kept after use and applied again on every
     * onResume.
     */
    private String pendingUsername;

    public LoginFragment()
    {}

    /**
     * Shows the bars, then captures the session id so every callback can check that it still
     * belongs to the current session before changing the screen.
     */
    private void doLogin(final String username, final String password)
    {
        showLoading();
        // Read before the request is sent, so a session change during the request marks this
        // result as stale.
        final long sessionId = LoginManager.getInstance().getSessionId();

        final String deviceId = DeviceIdUtils.getDeviceId(hostActivity);
        AccountApi.loginWithUsername(username,
                                     password,
                                     deviceId,
                                     new ResultCallback<UUser>()
                                     {
                                         @Override
                                         public void onFailure(int code, final String msg)
                                         {
                                             // Logs on the thread that delivered the failure. All
                                             // screen work is posted to the UI thread below.
                                             Log.e("XSDK",
                                                   "sdk login failed. code:"
                                                           + code + ";msg:"
                                                           + msg);
                                             hostActivity.runOnUiThread(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     // A stale session returns before hideLoading and
                                                     // before any tip, leaving the screen to whatever
                                                     // flow owns the current session.
                                                     if (!LoginManager.getInstance()
                                                                      .isCurrentSession(sessionId))
                                                     {
                                                         return;
                                                     }

                                                     hideLoading();
                                                     LoginManager.getInstance()
                                                                 .showLoginTip(hostActivity,
                                                                               msg,
                                                                               sessionId);
                                                 }
                                             });
                                         }

                                         @Override
                                         public void onFailureWithResponse(
                                                 final int code,
                                                 final String msg,
                                                 final JSONObject responseJson)
                                         {
                                             // Codes that RevokeLoginFlow does not recognise take
                                             // the plain failure path. They are passed on as code
                                             // 1, so the log there shows 1 rather than the server
                                             // code.
                                             if (!RevokeLoginFlow.isRevokeCode(code))
                                             {
                                                 onFailure(1, msg);
                                                 return;
                                             }

                                             hostActivity.runOnUiThread(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     if (!LoginManager.getInstance()
                                                                      .isCurrentSession(sessionId))
                                                     {
                                                         return;
                                                     }
                                                     
                                                     hideLoading();
                                                     
                                                     // RevokeLoginFlow gets NORMAL, the fixed argument 1,
                                                     // the username, the server code, the message, the
                                                     // full response and the session id, and reports
                                                     // through callback.
                                                     RevokeLoginFlow.handleResponse(RevokeLoginFlow.LoginType.NORMAL,
                                                                                    1,
                                                                                    username,
                                                                                    code,
                                                                                    msg,
                                                                                    responseJson,
                                                                                    sessionId,
                                                                                    callback);
                                                 }
                                             });
                                         }

                                         @Override
                                         public void onSuccess(final UUser user)
                                         {
                                             Log.d("XSDK", "sdk login success");
                                             hostActivity.runOnUiThread(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     if (!LoginManager.getInstance()
                                                                      .isCurrentSession(sessionId))
                                                     {
                                                         return;
                                                     }

                                                     hideLoading();
                                                     // Stores the username as typed on the user before
                                                     // the user is handed to callback.
                                                     user.setQuickName(username);
                                                     // Passes a resource name here, where the failure
                                                     // path passes the raw server message.
                                                     LoginManager.getInstance()
                                                                 .showLoginTip(hostActivity,
                                                                               "R.string.ug_login_suc",
                                                                               sessionId);
                                                     // Called after the tip and only for a current
                                                     // session, so the host never receives a stale login.
                                                     if (callback != null)
                                                     {
                                                         callback.onUsernameLoginSuccess(user,
                                                                                  sessionId);
                                                     }
                                                 }
                                             });
                                         }

                                     });

    }

    public void setCallback(ILoginFlowCallback cb)
    {
        callback = cb;
    }

    /**
     * Stores the name first so it survives until the view exists. If the input is already built,
     * it is filled at once.
     */
    public void setUsername(String username)
    {
        pendingUsername = username;
        if (usernameInput != null)
        {
            usernameInput.setText(username);
        }
    }
    
    private boolean phoneLoginHidden;

    /**
     * 是否展示手机登录项
     * @param hidden true 不展示手机登录项
     */
    public void setPhoneLoginHidden(boolean hidden)
    {
        // Stored for onCreateView and applied now if the row already exists. True uses GONE, so
        // the row also takes no space.
        phoneLoginHidden = hidden;
        if (loginWithPhoneView != null)
        {
            loginWithPhoneView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        int layoutId = ResourceUtils.getResourceID(hostActivity, "R.layout.ug_login_view");
        View v = inflater.inflate(layoutId, container, false);

        usernameInput = (ExtendEditText) ResourceUtils.findViewByName(v, "R.id.ug_login_username");

        passwordInput = (ExtendEditText) ResourceUtils.findViewByName(v, "R.id.ug_login_password");

        View loginOkBtn = ResourceUtils.findViewByName(v, "R.id.ug_login_ok");

        View gotoRegisterBtn = ResourceUtils.findViewByName(v, "R.id.ug_login_register");
        gotoRegisterBtn.setClickable(true);

        // “手机登录”按钮
        loginWithPhoneView = (LinearLayout) ResourceUtils.findViewByName(v, "R.id.ug_login_with_phone");
        // Applies a visibility that was set before the view existed.
        loginWithPhoneView.setVisibility(phoneLoginHidden ? View.GONE : View.VISIBLE);

        View forgetPasswordBtn = ResourceUtils.findViewByName(v, "R.id.ug_login_forget_password");
        forgetPasswordBtn.setClickable(true);

        View passwordSwitchView = ResourceUtils.findViewByName(v, "R.id.ug_password_switch");
        passwordSwitchView.setClickable(true);

        final ImageView passwordSwitchImg = (ImageView) ResourceUtils.findViewByName(v,
                                                                                     "R.id.ug_password_switch_img");

        passwordSwitchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the flag first so the input mode and the icon both follow its new value.
                // For example, the first tap makes the password visible and shows
                // ug_password_show.
                passwordVisible = !passwordVisible;
                ActivityViewHelper.togglePasswordVisible(passwordInput,
                                                         passwordVisible);
                passwordSwitchImg.setImageResource(ResourceUtils.getResourceID(v.getContext(),
                                                                               passwordVisible
                                                                                       ? "R.drawable.ug_password_show"
                                                                                       : "R.drawable.ug_password_hidden"));
            }
        });

        loginOkBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 先校验是否为空
                if (ActivityViewHelper.rejectIfEmpty(hostActivity,
                                                        usernameInput,
                                                        "R.string.ug_username_empty"))
                {
                    // Returns without logging in when rejectIfEmpty reports true for the
                    // username field. The password is checked the same way next.
                    return;
                }

                // 再校验密码是否为空
                if (ActivityViewHelper.rejectIfEmpty(hostActivity,
                                                        passwordInput,
                                                        "R.string.ug_password_empty"))
                {
                    return;
                }

                // 校验密码的长度
                if (!InputValidator.isPasswordLengthValid(passwordInput.getText()
                                                                               .toString()))
                {
                    // Password length is judged by InputValidator. On failure only a toast is
                    // shown and no request is sent.
                    ResourceUtils.showToast(hostActivity,
                                            "R.string.ug_password_length_invalid");
                    return;
                }

                // 执行登录
                doLogin(usernameInput.getText().toString(),
                        passwordInput.getText().toString());
            }
        });

        // Navigation taps only notify callback. The fragment never switches screens itself.
        gotoRegisterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onRegister();
                }
            }
        });

        loginWithPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                {
                    callback.onPhoneLogin();
                }
            }
        });

        forgetPasswordBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onForgetPassword();
                }
            }
        });

        return v;
    }

    /**
     * Reapplies the pending username each time the fragment resumes, which also covers a view
     * rebuilt after setUsername ran. A null or empty name leaves the input as it is.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!TextUtils.isEmpty(pendingUsername))
        {
            setUsername(pendingUsername);
        }
    }

    /**
     * Extends RevokeCallback so one listener object receives both these screen events and the
     * revoke flow started from doLogin.
     */
    public interface ILoginFlowCallback extends RevokeLoginFlow.RevokeCallback
    {
        void onRegister();

        void onForgetPassword();
        
        void onUsernameLoginSuccess(UUser user, long sessionId);

        void onPhoneLogin();
    }
}
