/*
 * Lets a user create an account from a username and password. The register button runs local
 * checks in a fixed order, then calls AccountApi with the device id and reports the result through
 * IRegisterFlowCallback. A progress indicator is shown before the call and hidden in either reply,
 * but only while the LoginManager session recorded before the call is still current. Replies for
 * older sessions are dropped without touching the UI. The protocol checkbox is bound to
 * LoginStateManager through a handle kept from onCreateView until onDestroyView, and it is
 * resynced each time the fragment is shown again.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.DeviceIdUtils;
import com.game.sdk.login.InputValidator;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.LoginStateManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.ui.widgets.ExtendEditText;

public class UserRegisterFragment extends BasePageFragment {
    private ExtendEditText usernameInput;
    private ExtendEditText passwordInput;
    private CheckBox protocolCheckBox;
    /**
     * Handle returned by bindCheckBox; onDestroyView passes it to LoginStateManager.removeListener
     * and then clears it, so each created view has exactly one handle.
     */
    private LoginStateManager.LoginStateListener loginStateListener;
    ///////////////////////////////////////////////////////////////////////////
    // flow callback
    ///////////////////////////////////////////////////////////////////////////

    public interface IRegisterFlowCallback{
        void onBackToLogin();
        /**
         * Called on the UI thread with the new user, whose quick name is already set to the typed
         * username, and with the session id recorded when the request started.
         */
        void onRegisterSuccess(UUser user,long sessionId);
    }
    /**
     * Optional; every use checks for null, so with no callback a back tap does nothing and a
     * successful registration only shows its tip.
     */
    private IRegisterFlowCallback flowCallback;
    public void setFlowCallback(IRegisterFlowCallback flowCallback) {
        this.flowCallback = flowCallback;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 注册
    ///////////////////////////////////////////////////////////////////////////

    private void registerWithUsername(final String username,final String password) {
        // Only a reply for the current session hides the progress indicator, so a reply for an
        // older session leaves it showing.
        showLoading();
        // Recorded before the request so each reply can be checked against the session that sent
        // it.
        final long sessionId = LoginManager.getInstance().getSessionId();
        AccountApi.registerWithName(username,password, DeviceIdUtils.getDeviceId(hostActivity), new ResultCallback<UUser>() {
            @Override
            public void onFailure(final int code,final String message) {
                Log.e("XSDK", "sdk register with username failed. code:" + code + ";msg:" + message);

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Older-session replies return before hideLoading, so they change no UI
                        // that a newer session may own.
                        if(!LoginManager.getInstance().isCurrentSession(sessionId)){
                            return;
                        }

                        hideLoading();
                        LoginManager.getInstance().showLoginTip(hostActivity,message,sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(final UUser user) {
                Log.d("XSDK", "sdk register with username success");

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(!LoginManager.getInstance().isCurrentSession(sessionId)){
                            return;
                        }

                        hideLoading();
                        // The typed username is set on the user before the flow callback runs, so
                        // the receiver gets it together with the server's data.
                        user.setQuickName(username);
                        // Passes a string resource name, while the failure path passes the
                        // server's message text.
                        LoginManager.getInstance().showLoginTip(hostActivity,"R.string.ug_register_suc",sessionId);
                        if(flowCallback != null){
                            flowCallback.onRegisterSuccess(user,sessionId);
                        }
                    }
                });
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // 密码可见性切换
    ///////////////////////////////////////////////////////////////////////////

    private boolean passwordVisible = false;

    private Button registerButton;

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getResourceID(hostActivity,"R.layout.ug_register_user_view"), container, false);

        usernameInput = (ExtendEditText) ResourceUtils.findView(v,"R.id.ug_register_username");
        passwordInput = (ExtendEditText) ResourceUtils.findView(v,"R.id.ug_register_password");
        // The field's current filters go to InputValidator and its result is installed, so
        // InputValidator decides what the password field accepts.
        passwordInput.setFilters(InputValidator.applyPasswordFilters(passwordInput.getFilters()));

        LinearLayout backToLogin = (LinearLayout) ResourceUtils.findView(v,"R.id.ug_back_login");
        registerButton = (Button) ResourceUtils.findView(v,"R.id.ug_register_ok");
        // The returned checkbox is the one the register click reads later; bindCheckBox links it
        // to LoginStateManager and returns the handle that onDestroyView removes.
        protocolCheckBox = ActivityViewHelper.setupProtocolCheck(hostActivity, v);
        loginStateListener  = ActivityViewHelper.bindCheckBox(protocolCheckBox);
        //密码可见性切换
        LinearLayout passwordSwitch = (LinearLayout) ResourceUtils.findView(v,"R.id.ug_password_switch");
        passwordSwitch.setClickable(true);
        final ImageView passwordSwitchImg = (ImageView) ResourceUtils.findView(v, "R.id.ug_password_switch_img");
        passwordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first and both the field and the icon use its new value, so
                // the first tap shows the password and sets the show icon.
                passwordVisible = !passwordVisible;
                ActivityViewHelper.togglePasswordVisible(passwordInput, passwordVisible);
                int drawableId;
                if (passwordVisible) {
                    drawableId = ResourceUtils.getResourceID(view.getContext(), "R.drawable.ug_password_show");
                } else {
                    drawableId = ResourceUtils.getResourceID(view.getContext(), "R.drawable.ug_password_hidden");
                }
                passwordSwitchImg.setImageResource(drawableId);
            }
        });

        backToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flowCallback != null){
                    flowCallback.onBackToLogin();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();

                // Checks run in this order and stop at the first failure with a single toast:
                // empty username, empty password, username length, username prefix, password rule,
                // then the protocol box. For example, an empty username with the box unchecked
                // reports only the username.
                if(TextUtils.isEmpty(username)){
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_username_empty"),Toast.LENGTH_SHORT).show();
                    return;
                }

                if(TextUtils.isEmpty(password)) {
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_password_empty"),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!InputValidator.isUsernameLengthValid(username)){
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_username_length_error"),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!InputValidator.hasValidPrefix(username)){
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_username_prefix_error"),Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!InputValidator.isValidPassword(password)){
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_password_rule"),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!protocolCheckBox.isChecked()) {
                    Toast.makeText(hostActivity,ResourceUtils.getString(hostActivity,"R.string.ug_protocol_toast"),Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only after every check has passed.
                registerWithUsername(username,password);
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // 和复选框解绑
        LoginStateManager.getInstance().removeListener(loginStateListener);
        // Removal happens before super.onDestroyView while the handle is still set; clearing it
        // afterwards drops the last reference to the destroyed view's listener.
        loginStateListener = null;

        super.onDestroyView();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not run onCreateView or bindCheckBox again, so
        // syncCheckBox is the only refresh the checkbox gets when the fragment becomes visible.
        if(!hidden) {
            // 再一次掉保险，重新设置下
            ActivityViewHelper.syncCheckBox(protocolCheckBox);
        }
    }
}
