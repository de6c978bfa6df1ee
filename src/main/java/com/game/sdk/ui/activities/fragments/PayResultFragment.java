/*
 * Shows the result screen of a payment and turns each of its four controls into one call on an
 * IPayResultFlowCallback, so whoever sets the callback makes every decision. The fragment keeps no
 * other state. setCallback may be called at any time, and a click that arrives while no callback
 * is set is dropped.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.BasePageFragment;

public class PayResultFragment extends BasePageFragment {

    /**
     * Protected so subclasses can reach the same listener; stays null until setCallback runs.
     */
    protected IPayResultFlowCallback callback;

    public void setCallback(IPayResultFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = ResourceUtils.getResourceID(this.hostActivity, "R.layout.ug_pay_result_view");
        View view = inflater.inflate(resId, container, false);
        View closeBtn = ResourceUtils.findView(view, "R.id.ug_btn_close");
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseClick();
                }
            }
        });

        View helpBtn = ResourceUtils.findView(view, "R.id.ug_pay_help");
        helpBtn.setClickable(true);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onHelpClick();
                }
            }
        });

        Button okBtn = (Button) ResourceUtils.findView(view, "R.id.ug_pay_result_ok");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirmClick();
                }
            }
        });

        View retryBtn = ResourceUtils.findView(view, "R.id.ug_pay_result_retry");
        retryBtn.setClickable(true);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRetryClick();
                }
            }
        });
        return view;
    }

    /**
     * Each method matches exactly one control: confirm is the OK button, close is the close
     * button, retry is the retry row and help is the help text.
     */
    public interface IPayResultFlowCallback {
        void onConfirmClick();

        void onCloseClick();

        void onRetryClick();

        void onHelpClick();
    }
}
