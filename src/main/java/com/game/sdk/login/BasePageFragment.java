/*
 * Base fragment that records its host activity on attach and offers three helpers that drive the
 * shared loading dialog: hideLoading hides it, showCancelableLoading shows a cancelable one, and
 * showLoading shows a plain one for that activity.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.game.sdk.ui.utils.HostSystemBars;

public class BasePageFragment extends Fragment {

    protected Activity hostActivity;

    protected void hideLoading() {
        LoadingDialogManager.hideLoadingDialog();
    }

    protected void showCancelableLoading() {
        LoadingDialogManager.showCancelableLoading(hostActivity);
    }

    protected void showLoading() {
        LoadingDialogManager.showLoading(hostActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = HostSystemBars.findActivity(context);
    }
}
