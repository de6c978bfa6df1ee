/*
 * Collects a real name and an ID card number, checks them locally, and submits them with the
 * current user's uid and token through AccountApi.verifyIdCard. Results arrive through
 * ResultCallback, are moved onto the UI thread with runOnUiThread, and are dropped when the
 * LoginManager session that started the request is no longer current. On success, the age derived
 * from the card number is passed to LoginManager.onRealNameVerified. The returned user then goes to
 * IRealNameFlowCallback together with the Boolean the request returned.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AccountApi;
import com.game.sdk.login.AgreementLinkHelper;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.IdCardUtils;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.SpanPreservingInputFilter;
import com.game.sdk.ui.widgets.ExtendEditText;

/**
 * 实名验证界面
 */

public class RealNameFragment extends BasePageFragment {
    private ExtendEditText nameInput;
    private ExtendEditText cardInput;
    private IRealNameFlowCallback flowCallback;
    private View rootView;

    public interface IRealNameFlowCallback {
        /**
         * checkNow is the Boolean from the verify request's onSuccess, passed through unchanged.
         */
        void onRealNameVerified(UUser user, boolean checkNow);

        void onCloseRequested();
    }

    public void setFlowCallback(IRealNameFlowCallback callback) {
        this.flowCallback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater
                .inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_real_name_view"), container, false);

        nameInput = (ExtendEditText) ResourceUtils.findView(rootView, "R.id.ug_real_name");
        cardInput = (ExtendEditText) ResourceUtils.findView(rootView, "R.id.ug_real_name_card");
        // setFilters replaces whatever filters the layout declared with this single
        // SpanPreservingInputFilter.
        cardInput.setFilters(new InputFilter[] { new SpanPreservingInputFilter() });

        TextView descView = (TextView) ResourceUtils.findView(rootView, "R.id.ug_real_name_desc");
        AgreementLinkHelper.setLinkText(hostActivity, descView,
                ResourceUtils.getString(hostActivity, "R.string.ug_real_name_desc"));

        Button button = (Button) ResourceUtils.findView(rootView, "R.id.ug_real_name_ok");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from rejectIfEmpty ends the click before any card check or
                // network call. The message key it receives describes the empty-name case.
                if (ActivityViewHelper.rejectIfEmpty(hostActivity, nameInput, "R.string.ug_real_name_empty")) {
                    return;
                }
                // The card number is checked locally first, so an invalid one only shows a toast
                // and never reaches the server.
                if (!IdCardUtils.isValidIdCard(cardInput.getText())) {
                    ResourceUtils.showToast(hostActivity, "R.string.ug_input_real_card");
                    return;
                }

                // The card is passed first and the name second, matching verifyIdCard's parameters
                // and the order AccountApi.verifyIdCard receives them in.
                verifyIdCard(cardInput.getText().toString(), nameInput.getText().toString());
            }
        });

        LinearLayout btnClose = (LinearLayout) ResourceUtils.findView(rootView, "R.id.ug_btn_close");
        btnClose.setClickable(true);
        // The close button is visible only when the ID-check state equals 2. Otherwise
        // onCloseRequested cannot be triggered from this screen.
        btnClose.setVisibility(GlobalConfig.getInstance().getIdcState() == 2 ? View.VISIBLE
                : View.GONE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onCloseRequested();
                }
            }
        });

        return rootView;
    }

    /**
     * Relies on LoginManager already having a current user, whose uid and token go with the
     * request. The showLoading here is undone by hideLoading in either callback, but only while the
     * session is current.
     */
    private void verifyIdCard(final String idCard, String name) {
        showLoading();

        final long sessionId = LoginManager.getInstance().getSessionId();
        UUser user = LoginManager.getInstance().getCurrentUser();
        AccountApi
                .verifyIdCard(user.getUid(), user.getToken(), idCard, name, new ResultCallback<Boolean>() {
                    @Override
                    public void onFailure(int errorCode, final String errorMessage) {
                        Log.e("XSDK", "sdk verify id card failed. "
                                + "code:" + errorCode + ";msg:" + errorMessage);
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result for a session that has since ended is dropped: the bars
                                // stay shown and no tip appears.
                                if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                                    return;
                                }

                                hideLoading();
                                LoginManager.getInstance().showLoginTip(hostActivity, errorMessage, sessionId);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final Boolean checkNow) {
                        Log.d("XSDK", "sdk verify id card success");
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
                                    return;
                                }

                                hideLoading();
                                // onRealNameVerified receives the age computed from the submitted
                                // card number. A null return stops here, with no success tip and
                                // no flow callback.
                                final UUser user = LoginManager.getInstance()

                                        .onRealNameVerified(IdCardUtils.getAgeFromIdCard(idCard), sessionId);
                                if (user == null) {
                                    return;
                                }

                                LoginManager.getInstance().showLoginTip(hostActivity, "R.string.ug_verify_id_card_suc",
                                        sessionId);
                                if (flowCallback != null) {
                                    flowCallback.onRealNameVerified(user, checkNow);
                                }
                            }
                        });
                    }
                });
    }

}
