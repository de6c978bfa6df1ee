/*
 * Shows a blocking, non-cancelable progress dialog with a message, built on an AlertDialog whose
 * content is replaced with a custom layout each time it is shown. The showing flag tracks the
 * state itself, so repeated show() calls do nothing until dismiss() resets it.
 */
package com.game.sdk.login;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public class LoadingDialog
{
	/**
	 * Set before dialog.show() and cleared by dismiss(), even when the dismiss throws, so it
	 * reflects calls made on this object rather than the window's real state.
	 */
	private boolean showing = false;
    private final String message;
    private final Context context;
    private final AlertDialog dialog;

    public LoadingDialog(Context context, String message)
    {
        this.message = message;
        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        if (dialog.getWindow() != null)
        {
            // The host's system-bar style is applied to the window at construction, so it is in
            // place before the first show.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            HostSystemBars.applyToWindow(dialog.getWindow(), context);
        }
    }

    public void dismiss()
    {
		showing = false;
        try
        {
            dialog.dismiss();
        }
		catch (Exception e)
        {
            Log.e("XSDK", e.getMessage(), e);
        }
    }

    public boolean isShowing()
    {
        return showing;
    }

    public void show()
    {
		if (showing) {
            return;
        }
		showing = true;
		
        // The window content is replaced only after show(), because AlertDialog installs its own
        // layout when it is first shown and would otherwise overwrite the custom view.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
		
        if (window == null) {
			return;
		}
		
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout is inflated again on every show, and ug_progress_txt inside it receives the
        // message passed to the constructor.
        View view = View.inflate(context, ResourceUtils.getResourceID(context, "R.layout.ug_custom_progress_view"), null);
        window.setContentView(view);
        TextView messageTxt = ResourceUtils.getViewByWindow(window, "R.id.ug_progress_txt");
        messageTxt.setText(message);
    }
}
