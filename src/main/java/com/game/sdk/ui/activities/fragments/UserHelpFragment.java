/*
 * Shows contact details for a help channel in three text views and passes taps on the back area to
 * an optional IUserHelpFlowCallback set by the host. The text views are filled by a fetch that
 * starts when the view is created and finishes later. The fetch first records the LoginManager
 * session id. Both replies move to the UI thread. On success the text views are written only if
 * that session is still current, so a reply that arrives after the session has changed is dropped.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.KefuLoader;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.ServiceContact;

public class UserHelpFragment extends BasePageFragment {
    /**
     * Assigned in onCreateView before loadKefuInfo is called, because the success handler writes
     * into these three views.
     */
    TextView wechatText;
    TextView phoneText;
    TextView qqText;

    /**
     * May stay null; the back handler checks for null first, so a tap with no callback set does
     * nothing.
     */
    private IUserHelpFlowCallback flowCallback;
    public void setFlowCallback(IUserHelpFlowCallback flowCallback) {
        this.flowCallback = flowCallback;
    }

    public interface IUserHelpFlowCallback {
        void onBackClicked();
    }

    private void loadKefuInfo() {
        // Read before the request is sent, so a reply can be matched to the session that made it.
        final long sessionId = LoginManager.getInstance().getSessionId();
        KefuLoader.fetchKefuInfo(new ResultCallback<ServiceContact>() {
            @Override
            public void onFailure(final int code,final String message) {
                Log.e("XSDK", "sdk get kefu info failed. code:" + code + ";msg:" + message);
                // The failure path does not check the session itself; it passes the recorded id on
                // to showLoginTip along with the server message.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginManager.getInstance().showLoginTip(hostActivity, message,sessionId);
                    }
                });
            }

            @Override
            public void onSuccess(final ServiceContact info) {
                Log.d("XSDK", "sdk get kefu info success");

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply for a session that is no longer current returns here and leaves
                        // the views as they were.
                        if(!LoginManager.getInstance().isCurrentSession(sessionId)){
                            return;
                        }

                        wechatText.setText(info.getWechat());
                        qqText.setText(info.getQq());
                        phoneText.setText(info.getPhone());
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getResourceID(hostActivity,"R.layout.ug_find_pwd_help_view"), container, false);

        wechatText = (TextView) ResourceUtils.findView(v, "R.id.ug_help_wx");
        phoneText = (TextView) ResourceUtils.findView(v, "R.id.ug_help_phone");
        qqText = (TextView) ResourceUtils.findView(v, "R.id.ug_help_qq");

        LinearLayout backButton = (LinearLayout) ResourceUtils.findView(v,"R.id.ug_btn_back");
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flowCallback != null){
                    flowCallback.onBackClicked();
                }
            }
        });

        // Runs on every view creation, so recreating the view sends a new request and uses a new
        // session id.
        loadKefuInfo();


        return v;
    }
}
