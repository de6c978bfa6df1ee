/*
 * Non-cancelable loading dialog that shows a frame animation; the style, layout, view id and
 * drawable are all looked up by name through ResourceUtils.
 */
package com.game.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public class ProgressDialog extends Dialog{
    private final Context context;

    public ProgressDialog(Context context) {
    	// The default theme is resolved by name at construction.
    	super(context, ResourceUtils.getResourceID(context, "R.style.ug_common_dialog"));
    	this.context = context;
        // The back key cannot close it, so the caller must dismiss it.
        this.setCancelable(false);
	}

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // System bar setup is applied to the window before the content is set.
        HostSystemBars.applyToWindow(getWindow(), context);
        setContentView(ResourceUtils.getResourceID(context,"R.layout.ug_progress_dialog"));

        ImageView iv = findViewById(ResourceUtils.getResourceID(context,"R.id.ug_loading_image"));
        iv.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_progress_round"));

        // The drawable must be an AnimationDrawable, or this cast throws; the animation starts as
        // soon as the dialog is created.
        AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();

        anim.start();
    }
}
