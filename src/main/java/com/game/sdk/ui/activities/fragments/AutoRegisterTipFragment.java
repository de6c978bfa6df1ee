/*
 * Shows a just-registered account's name and password with a close button, and hands that user and
 * its session id back through IAutoRegisterTipFlowCallback.onClose when the button is tapped.
 * showUser may run before or after onCreateView. It stores the user and session id, and writes the
 * text views only if they already exist. onCreateView then fills the views from the stored user,
 * so either order shows the same values.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.BasePageFragment;

public class AutoRegisterTipFragment extends BasePageFragment
{
    /**
     * Receives onClose. While null, the close button does nothing.
     */
    private IAutoRegisterTipFlowCallback callback;

    private UUser user;

    private long sessionId;

    TextView usernameView;

    TextView passwordView;

    public AutoRegisterTipFragment()
    {}

    /**
     * Keeps user and sessionId for the close tap. The name and password are read only when a view
     * is present, so calling this before onCreateView just stores them.
     */
    public void showUser(UUser user, long sessionId)
    {
        this.user = user;
        this.sessionId = sessionId;
        if (usernameView != null)
        {
            usernameView.setText(user.getName());
        }

        if (passwordView != null)
        {
            passwordView.setText(user.getPassword());
        }
    }

    public void setCallback(IAutoRegisterTipFlowCallback cb)
    {
        callback = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle)
    {
        int layoutId = ResourceUtils.getResourceID(hostActivity, "R.layout.ug_auto_reg_suc_view");

        View v = inflater.inflate(layoutId, container, false);

        usernameView = (TextView) ResourceUtils.findViewByName(v, "R.id.ug_username");

        passwordView = (TextView) ResourceUtils.findViewByName(v, "R.id.ug_password");

        View closeButton = ResourceUtils.findViewByName(v, "R.id.ug_close");
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onClose(user, sessionId);
                }
            }
        });

        // Covers showUser having run before the views existed.
        if (user != null)
        {
            usernameView.setText(user.getName());
            passwordView.setText(user.getPassword());
        }
        return v;
    }

    public interface IAutoRegisterTipFlowCallback
    {
        /**
         * 关闭自动注册提示
         */
        void onClose(UUser user, long sessionId);
    }
}
