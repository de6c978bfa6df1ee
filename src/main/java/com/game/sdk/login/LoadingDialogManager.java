/*
 * Keeps two separate static loading indicators for the login flow: a ProgressDialog slot, driven
 * by showLoadingDialog and hideLoadingDialog, and a LoadingDialog slot, driven by startPending and
 * cancelPending. Each show call first dismisses and drops whatever its slot held, so each slot
 * tracks at most one dialog. The progress dialog is registered with LoginManager while it is shown
 * and is unregistered from its dismiss listener. Every failure is logged and swallowed, so callers
 * never see an exception.
 */
package com.game.sdk.login;

import android.content.Context;
import android.content.DialogInterface;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

public class LoadingDialogManager {
    /**
     * Hiding only dismisses this dialog and keeps the reference; only the next showLoadingDialog
     * replaces it.
     */
    private static ProgressDialog progressDialog;
    private static LoadingDialog loadingDialog;

    public static void cancelPending() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    /**
     * Always shows the masked variant, then lets the user dismiss it with the back key through
     * setCancelable(true).
     */
    public static void showCancelableLoading(Context context) {
        showLoading(context);
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
        }
    }

    public static void startPending(Context context, String message) {
        try {
            if (loadingDialog != null) {
                cancelPending();
                loadingDialog = null;
            }
            loadingDialog = new LoadingDialog(context, message);
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public static void showLoadingDialog(Context context, boolean withMask) {
        try {
            if (progressDialog != null) {
                hideLoadingDialog();
                progressDialog = null;
            }
            // With a mask, the dialog uses a style looked up by resource name; without one, it
            // uses the default theme.
            progressDialog = !withMask ? new ProgressDialog(context) : new ProgressDialog(context, ResourceUtils.getResourceID(context, "R.style.ug_dialog_with_mask"));
            progressDialog.show();
            LoginManager.getInstance().registerView(progressDialog);
            // The listener is attached after registration, so any later dismissal removes the
            // dialog from LoginManager. That includes the dismissal done by the next
            // showLoadingDialog call.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    LoginManager.getInstance().unregisterView(dialogInterface);
                }
            });
        } catch (Exception e) {
            Log.e("XSDK", "show loading dialog failed.", e);
        }
    }

    public static void hideLoadingDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("XSDK", "hide loading dialog failed.", e);
        }
    }

    public static void showLoading(Context context) {
        showLoadingDialog(context, true);
    }
}
