/*
 * Base fragment that records its host activity on attach and offers three helpers that drive the
 * shared loading dialog: resetBars hides it, hideBars shows a cancelable one, and showBars shows a
 * plain one for that activity.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.game.sdk.ui.utils.HostSystemBars;

public class BaseSystemBarFragment extends Fragment {

    protected Activity hostActivity;

    protected void resetBars() {
        LoadingDialogManager.hideLoadingDialog();
    }

    protected void hideBars() {
        LoadingDialogManager.showCancelableLoading(hostActivity);
    }

    protected void showBars() {
        LoadingDialogManager.showLoading(hostActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = HostSystemBars.findActivity(context);
    }
}
