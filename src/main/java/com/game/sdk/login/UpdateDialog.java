/*
 * Shows an update prompt built from RemoteConfig.VersionInfo in an AlertDialog whose content is a
 * custom layout. display() fills the texts and buttons; OK goes to onConfirm, which lets
 * UpdatePolicy choose between the TapTap update flow, dismissing, or opening the download URL. A
 * static flag allows only one such dialog on screen at a time, and dismiss() clears it and
 * notifies the DismissListener.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.XPlatform;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;
import com.taptap.sdk.update.TapTapUpdate;
import com.taptap.sdk.update.TapTapUpdateCallback;

public class UpdateDialog {
    /**
     * Shared across all instances: display() returns early while it is true, and only dismiss()
     * clears it.
     */
    private static boolean showing = false;
    private RemoteConfig.VersionInfo versionInfo;
    private Activity activity;
    private TextView contentText;
    private DismissListener listener;
    private AlertDialog dialog;
    /**
     * Makes TapLoginManager initialise once per dialog, even when the update is retried.
     */
    private boolean tapSdkInitialised = false;

    /**
     * dismiss listener
     */
    public interface DismissListener {
        /**
         * call when dismissed
         */
        void onDismiss();
    }

    /**
     * The listener is set before display(), so a dismissal always reaches it.
     */
    public static void showUpdateDialog(Activity activity, RemoteConfig.VersionInfo versionInfo, DismissListener listener) {
        UpdateDialog updateDialog = new UpdateDialog(activity, versionInfo);
        updateDialog.listener = listener;
        updateDialog.display();
    }

    public UpdateDialog(Activity activity, RemoteConfig.VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
        this.activity = activity;
        // Created without being shown; the window type and system bars are set up here, before
        // display().
        dialog = new AlertDialog.Builder(activity).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            HostSystemBars.applyToWindow(dialog.getWindow(), activity);
        }
    }

    private void startTapTapUpdate() {
        if (!tapSdkInitialised) {
            TapLoginManager.getInstance().initTapSdk(activity);
            tapSdkInitialised = true;
        }
        // When the user cancels the update, a confirm prompt offers to retry; confirming starts
        // the same flow again and cancelling does nothing, so the update dialog stays open.
        TapTapUpdate.updateGame(activity, new TapTapUpdateCallback() {
            public void onCancel() {
                Log.d("U8SDK", "check update. user canceled");
                ConfirmDialog dialog = new ConfirmDialog(activity, ResourceUtils.getString(activity, "R.string.ug_update_user_cancel_tip"));
                dialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        startTapTapUpdate(); // again
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show(false ,true);
            }
        });
    }

    /**
     * The update type comes from local config and, together with the download URL, decides the
     * branch.
     */
    private void onConfirm() {
        String type = GlobalConfig.getInstance().getLocalConfig("ug.version.update.type");
        Log.d("XSDK", "current version update type:" + type);

        String downloadUrl = XPlatform.getInstance().getDownloadUrl();

        switch (UpdatePolicy.decideAction(type, downloadUrl)) {
            case TAP_UPDATE:
                startTapTapUpdate();
                return;
            // Only this branch dismisses; the TapTap and download branches leave the dialog open,
            // so the prompt keeps blocking while the update runs.
            case DISMISS_AND_PASS:
                // skipped update. just dismiss. and go next.
                Log.w("XSDK", "apk version update skipped on confirm. no download url to offer. versionName:" + versionInfo.getVersionName());
                dismiss();
                return;
            default:
                // other types: open the download url
                break;
        }

        // Any other type opens the download URL with ACTION_VIEW.
        Uri uri = Uri.parse(downloadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public void dismiss() {
        // Cleared before the dismiss attempt, so a failing dismiss still lets a later dialog
        // appear; the listener is notified either way.
        showing = false;
        try{
            dialog.dismiss();
        }
        catch (Exception e){
            Log.e("XSDK", "update dialog dismiss failed.", e);
        }

        if (null != listener) {
            listener.onDismiss();
        }
    }

    /**
     * show() runs before the window content is replaced, so the custom layout goes onto the window
     * the dialog created.
     */
    public void display() {
        if (showing)
            return;

        showing = true;
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();

        if(window==null)
            return;

        // A transparent window background lets the layout's own shape show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = View.inflate(activity,
                ResourceUtils.getResourceID(activity, "R.layout.ug_layout_update_dialog"), null);
        window.setContentView(dialogView);
        contentText = ResourceUtils.getViewByWindow(window, "R.id.ug_update_content");

        // When isForceUpdate() is true the forced-update text is used; both texts are formatted with
        // getVersionName().
        String contentStr = versionInfo.isForceUpdate() ?
                String.format(ResourceUtils.getString(activity, "R.string.ug_update_content_force"), versionInfo.getVersionName())
                : String.format(ResourceUtils.getString(activity, "R.string.ug_update_content"), versionInfo.getVersionName());

        contentText.setText(contentStr);
        TextView descText = ResourceUtils.getViewByWindow(window, "R.id.ug_update_desc");
        // The getVersionDesc() text fills the optional description view; an empty value hides the
        // view.
        if (descText != null) {
            if (TextUtils.isEmpty(versionInfo.getVersionDesc())) descText.setVisibility(View.GONE);
            else descText.setText(versionInfo.getVersionDesc());
        }

        Button cancelBtn = ResourceUtils.getViewByWindow(window, "R.id.ug_update_cancel");
        Button okBtn = ResourceUtils.getViewByWindow(window, "R.id.ug_update_ok");
        if (!versionInfo.isForceUpdate()) {
            // 非强制更新才显示取消按钮
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }
}
