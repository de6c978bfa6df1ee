/*
 * A message box with an OK button and an optional cancel button, built on an AlertDialog with a
 * custom layout. The static showing flag makes show do nothing while any ConfirmDialog is up; only
 * dismiss clears it. With autoDismiss true, each button dismisses the dialog before calling the
 * listener. With false, the dialog and the flag stay until something calls dismiss.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

/**
 * 功能描述: 消息框
 */
public class ConfirmDialog {

  private final AlertDialog dialog;
  private final Activity activity;
  private final String message;
  private ConfirmListener listener;
  /**
   * Static, so all instances share it: a second dialog is ignored until the first one's dismiss
   * runs.
   */
  private static boolean showing;

  public interface ConfirmListener {

    public void onConfirm();

    public void onCancel();
  }

  public ConfirmDialog(Activity activity, String msg) {
    this.message = msg;
    this.activity = activity;
    // Only the window is set up here, before show; the layout itself is installed later in show.
    dialog = new AlertDialog.Builder(activity).create();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
      HostSystemBars.applyToWindow(dialog.getWindow(), activity);
    }
  }

  /**
   * Dismisses the dialog and clears showing; it never calls the listener. A dismiss failure is
   * logged instead of thrown.
   */
  public void dismiss() {
    showing = false;
    try {
      dialog.dismiss();
    } catch (Exception e) {
      Log.e("XSDK", e.getMessage(), e);
    }
  }

  public void setListener(ConfirmListener listener) {
    this.listener = listener;
  }


  public void show(final boolean showCancel, final boolean autoDismiss) {
    if (showing) {
      return;
    }
    showing = true;
    dialog.show();
    // Neither back presses nor outside touches close it, so only the buttons can.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    Window window = dialog.getWindow();

    if (window == null) {
      return;
    }

    // The transparent background lets the custom layout's own shape show through. The layout
    // replaces the AlertDialog's content on the window after show has run.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    View dialogView = View.inflate(activity,
        ResourceUtils.getResourceID(activity, "R.layout.ug_layout_confirm_dialog"), null);

    window.setContentView(dialogView);
    TextView confirmContent = ResourceUtils.getViewByWindow(window, "R.id.ug_confirm_content");
    confirmContent.setText(message);
    Button cancelBtn = ResourceUtils.getViewByWindow(window, "R.id.ug_confirm_cancel");
    Button okBtn = ResourceUtils.getViewByWindow(window, "R.id.ug_confirm_ok");
    if (showCancel) {
      cancelBtn.setVisibility(View.VISIBLE);
    } else {
      cancelBtn.setVisibility(View.GONE);
    }
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismissal runs before the listener, so a listener that opens another ConfirmDialog finds
        // showing already cleared.
        if (autoDismiss) {
          dismiss();
        }
        if (listener != null) {
          listener.onCancel();
        }
      }
    });
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (autoDismiss) {
          dismiss();
        }
        if (listener != null) {
          listener.onConfirm();
        }
      }
    });


  }
}
