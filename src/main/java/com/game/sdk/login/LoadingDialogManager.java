/*
 * Keeps two separate static loading indicators for the login flow: a ProgressDialog slot, driven
 * by showLoadingDialog and hideLoadingDialog, and a LoadingDialog slot, driven by startPending and
 * cancelPending. Each show call first dismisses and drops whatever its slot held, so each slot
 * tracks at most one dialog. The progress dialog is registered with LoginManager while it is shown
 * and is unregistered from its dismiss listener. Every failure is logged and swallowed, so callers
 * never see an exception.
 */
package com.game.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

public class LoadingDialogManager {
    /**
     * Hiding only dismisses this dialog and keeps the reference; only the next showLoadingDialog
     * replaces it.
     */
    private static ProgressDialog waitingDialog;
    private static LoadingDialog loadingHelper;

    public static void cancelPending() {
        try {
            LoadingDialog loadingDialog = loadingHelper;
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingHelper.dismiss();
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
        Dialog dialog = waitingDialog;
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }

    public static void startPending(Context context, String message) {
        try {
            if (loadingHelper != null) {
                cancelPending();
                loadingHelper = null;
            }
            LoadingDialog loadingDialog = new LoadingDialog(context, message);
            loadingHelper = loadingDialog;
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public static void showLoadingDialog(Context context, boolean withMask) {
        try {
            if (waitingDialog != null) {
                hideLoadingDialog();
                waitingDialog = null;
            }
            // With a mask, the dialog uses a style looked up by resource name; without one, it
            // uses the default theme.
            waitingDialog = !withMask ? new ProgressDialog(context) : new ProgressDialog(context, ResourceUtils.getResourceID(context, "R.style.ug_dialog_with_mask"));
            waitingDialog.show();
            LoginManager.getInstance().registerView(waitingDialog);
            // The listener is attached after registration, so any later dismissal removes the
            // dialog from LoginManager. That includes the dismissal done by the next
            // showLoadingDialog call.
            waitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
            Dialog dialog = waitingDialog;
            if (dialog != null && dialog.isShowing()) {
                waitingDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("XSDK", "hide loading dialog failed.", e);
        }
    }

    public static void showLoading(Context context) {
        showLoadingDialog(context, true);
    }
}
