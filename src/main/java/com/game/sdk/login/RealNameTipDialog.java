/*
 * Shows a non-cancellable tip dialog with one confirm button for real-name prompts. The static
 * show methods create an instance, copy the message, label, mode flag and callback into it, and
 * call displayDialog. displayDialog shows the window, sets the layout and wires the button. While
 * the dialog is visible, LoginManager holds it as a registered view, and the dismiss listener
 * unregisters it. Pressing confirm dismisses first and then runs the callback.
 */
package com.game.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public class RealNameTipDialog {

    public interface Callback {
        void onConfirm();
    }

    private final Dialog dialog;
    private Context context;
    private CharSequence message;
    private String buttonText;
    private boolean canContinue;
    private Callback callback;

    // not cancel
    public RealNameTipDialog(Context context, int theme) {
        this.context = context;
        dialog = new Dialog(context, theme);
        // Neither the back key nor a touch outside closes it, so the confirm button is the only
        // way to close it from the UI.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Window setup is skipped when the dialog has no window. The host's system-bar settings
        // are applied to the window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            HostSystemBars.applyToWindow(dialog.getWindow(), context);
        }
    }

    /**
     * 显示一个实名提示弹框.
     *
     * @param context 上下文
     * @param msg 弹框信息
     * @param confirmLabel 确定按钮的文案, 为空时使用默认文案
     * @param canContinue 为 true 时默认按钮文案为确定, 否则为退出
     * @param callback 确定后回调
     */
    public static void show(Context context, CharSequence msg, String confirmLabel, boolean canContinue, final Callback callback) {
        int style = ResourceUtils.getResourceID(context, "R.style.ug_dialog_with_mask");

        RealNameTipDialog dialog = new RealNameTipDialog(context, style);

        dialog.context = context;

        dialog.message = msg;
        dialog.buttonText = confirmLabel;
        dialog.canContinue = canContinue;
        dialog.callback = callback;

        dialog.displayDialog();
    }

    /**
     * 显示一个使用默认按钮文案的实名提示弹框.
     *
     * @param context 上下文
     * @param msg 弹框信息
     * @param canContinue 为 true 时按钮文案为确定, 否则为退出
     * @param callback 确定后回调
     */
    public static void showWithDefaultButton(Context context, CharSequence msg, boolean canContinue,
            final Callback callback) {
        show(context, msg, null, canContinue, callback);
    }

    private void displayDialog() {
        dialog.show();

        // Registration follows show, and the dismiss listener below removes it, so LoginManager
        // tracks this dialog only while it is showing.
        LoginManager.getInstance().registerView(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LoginManager.getInstance().unregisterView(RealNameTipDialog.this);
            }
        });

        Window window = dialog.getWindow();

        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(ResourceUtils.getResourceID(context, "R.layout.ug_real_name_tip_layout"));

        // set confirm button
        Button confirm = (Button) ResourceUtils.getViewByWindow(window, "R.id.ug_rn_ok");

        String label;

        // A non-empty confirmLabel wins. A null or empty label falls back to a resource string
        // chosen by canContinue: ug_rn_tip_ok when true and ug_rn_tip_exit when false.
        if (buttonText != null && buttonText.length() > 0) {
            label = buttonText;
        } else {
            label = ResourceUtils.getString(context, canContinue ? "R.string.ug_rn_tip_ok" : "R.string.ug_rn_tip_exit");
        }

        confirm.setText(label);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means whatever the callback opens or ends runs
                // with this dialog already gone.
                dismiss();

                if (callback != null) callback.onConfirm();
            }
        });

        TextView textView = (TextView) ResourceUtils.getViewByWindow(window, "R.id.ug_rn_tip_content");
        // LinkMovementMethod makes links inside a spanned message clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(message);
    }

    public void dismiss() {
        // A failed dismiss is logged instead of thrown, so the confirm callback still runs after
        // it.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e("XSDK", "real name tip dialog dismiss failed.", e);
            }
        }
    }
}
