/*
 * Base dialog that sits against a window edge and slides in. The constructor styles the window,
 * asks the subclass for its content, picks a bottom or left layout from slideDirection, and routes
 * dismissal to onDismissed.
 */
package com.game.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public abstract class SlideDialog extends Dialog {

    protected String slideDirection = "left";

    public SlideDialog(Context context) {
        super(context);
        initWindow();
    }

    protected void initWindow() {
        Window win = getWindow();
        HostSystemBars.applyToWindow(win, getContext());
        // slideDirection is read after setupContent, so setting it there takes effect. Setting it
        // in a subclass constructor comes too late, because initWindow runs inside this
        // constructor before subclass fields are initialized.
        setupContent();
        win.getDecorView().setPadding(0, 0, 0, 0);
        // Any value other than "bottom" gets the left layout.
        if ("bottom".equals(slideDirection)) {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            win.setWindowAnimations(ResourceUtils.getResourceID(getContext(), "R.style.ug_bottom_in_out_style"));
            win.setGravity(Gravity.BOTTOM);
        } else {
            win.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.setWindowAnimations(ResourceUtils.getResourceID(getContext(), "R.style.ug_left_in_out_style"));
            win.setGravity(Gravity.LEFT);
        }
        win.setBackgroundDrawableResource(android.R.color.transparent);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
    }

    protected abstract void setupContent();

    protected abstract void onDismissed();
}
