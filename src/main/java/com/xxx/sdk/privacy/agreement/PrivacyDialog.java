/*
 * Shows the consent prompt: a description with two tappable bracketed titles that open the user
 * and privacy documents in a PrivacyDetailDialog, plus an agree button and an exit button. show
 * wires a ConsentDialogListener and opens the dialog, while showConfigError opens the same layout
 * with the agree button hidden and an error text. Agreeing puts the button into a checking state
 * and hands this instance to the listener, which can then call dismiss or show a retry or
 * wait-for-network status line. Window steps run inside try/catch, so a failure is logged and
 * leaves the dialog unshown.
 */
package com.xxx.sdk.privacy.agreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public class PrivacyDialog {
    private AlertDialog dialog;
    private Activity activity;
    private ConsentDialogListener listener;
    private String userUrl;
    private String privacyUrl;
    private String orientation;
    private boolean configError;
    private Button agreeButton;
    private TextView statusView;


    /**
     * If building the dialog throws, the error is logged and dialog may stay null. dismiss checks
     * for that, and showDialog catches the exception that follows.
     */
    public PrivacyDialog(Activity activity, int themeResId) {
        try {
            this.activity = activity;
            this.dialog = new AlertDialog.Builder(activity, themeResId).create();
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            HostSystemBars.follow(this.dialog.getWindow(), activity);
        } catch (Exception e) {
            Log.e("XSDK", "privacy dialog create failed.", e);
        }
    }


    public static PrivacyDialog showConfigError(
            Activity activity
            , String orientation) {
        PrivacyDialog privacyDialog = new PrivacyDialog(
                activity
                , ResourceUtils.getResourceID(
                activity
                , "R.style.xg_privacy_dialog"));
        privacyDialog.orientation = orientation;
        // With configError set, bindViews hides the agree button and shows the config error text,
        // leaving only the exit button.
        privacyDialog.configError = true;
        privacyDialog.showDialog();
        return privacyDialog;
    }


    public static PrivacyDialog show(
            Activity activity
            , String userUrl
            , String privacyUrl
            , String orientation
            , ConsentDialogListener listener) {
        PrivacyDialog privacyDialog = new PrivacyDialog(
                activity
                , ResourceUtils.getResourceID(
                activity
                , "R.style.xg_privacy_dialog"));
        privacyDialog.listener = listener;
        privacyDialog.userUrl = userUrl;
        privacyDialog.privacyUrl = privacyUrl;
        privacyDialog.orientation = orientation;
        // A null listener makes this return null without showing the dialog, so the caller gets no
        // instance to dismiss.
        if (listener == null) {
            return null;
        }
        privacyDialog.showDialog();
        return privacyDialog;

    }


    private void bindViews(Window window) {
        agreeButton = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_ok");
        statusView = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_status");
        agreeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onAgreeClicked();
            }
        });
        Button cancel = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_cancel");
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Declining finishes the activity and then ends the whole process.
                activity.finish();
                System.exit(0);
            }
        });
        TextView desc = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_desc");
        if (configError) {
            agreeButton.setVisibility(View.GONE);
            cancel.setText(ResourceUtils.getString(activity, "R.string.xg_protocol_config_error_exit"));
            desc.setText(ResourceUtils.getString(activity, "R.string.xg_protocol_config_error"));
        } else {
            SpannableStringBuilder spannable = new SpannableStringBuilder() ;
            String base = ResourceUtils.getString(window.getContext(), "R.string.xg_protocol_desc");
            spannable.append(base);
            spannable.append(ResourceUtils.getString(window.getContext(), "R.string.xg_protocol_desc_custom"));
            // Finds the first two 《…》 pairs in base, each search starting after the previous mark.
            // A mark that is not found sets that index and every later one to -1. For example, in
            // "Read 《A》 and 《B》" this gives s1=5, e1=7, s2=13 and e2=15.
            int s1 = base.indexOf('《');
            int e1 = s1 < 0 ? -1 : base.indexOf('》', s1 + 1);
            int s2 = e1 < 0 ? -1 : base.indexOf('《', e1 + 1);
            int e2 = s2 < 0 ? -1 : base.indexOf('》', s2 + 1);
            ClickableSpan userAgreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View tv) {
                    PrivacyDetailDialog.show(
                            activity
                            , ResourceUtils.getString(activity, "R.string.xg_protocol_user_simple")
                            , userUrl
                            , orientation);
                }
            };
            // Each span runs from the opening mark to one past the closing mark, so both brackets
            // are included, for example 5 to 8 for the first pair. A pair that was not found gets
            // no span. The indices come from base, which is the start of spannable, so they still
            // hold after the custom text is appended.
            if (e1 > s1) {
                spannable.setSpan(userAgreementSpan, s1, e1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ClickableSpan privacyAgreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View tv) {
                    PrivacyDetailDialog.show(
                            activity
                            , ResourceUtils.getString(activity, "R.string.xg_protocol_private_simple")
                            , privacyUrl
                            , orientation);
                }
            };
            if (e2 > s2) {
                spannable.setSpan(privacyAgreementSpan, s2, e2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            desc.setText(spannable);

            // The same ranges also get the title colour. The final setText shows the text with
            // both the click spans and the colour spans.
            if (e1 > s1) {
                ForegroundColorSpan termsSpan = new ForegroundColorSpan(
                        ResourceUtils.getColor(activity, "R.color.xg_title_blue"));
                spannable.setSpan(termsSpan, s1, e1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (e2 > s2) {
                ForegroundColorSpan termsSpan = new ForegroundColorSpan(
                        ResourceUtils.getColor(activity, "R.color.xg_title_blue"));
                spannable.setSpan(termsSpan, s2, e2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick.
            desc.setMovementMethod(LinkMovementMethod.getInstance());
            desc.setText(spannable);
        }
    }


    private void showStatus(String textKey) {
        // Does nothing if bindViews has not run, for example when showing the dialog failed.
        if (statusView == null) {
            return;
        }
        statusView.setText(ResourceUtils.getString(activity, textKey));
        statusView.setVisibility(View.VISIBLE);
        // The check did not go through, so the agree button takes taps again.
        if (agreeButton != null) {
            agreeButton.setEnabled(true);
            agreeButton.setText(ResourceUtils.getString(activity, "R.string.xg_protocol_agree"));
        }
    }

    private void onAgreeClicked() {
        // Disabling the button keeps repeated taps from sending several acceptances while the
        // listener handles the first one. Any earlier status line is hidden.
        if (agreeButton != null) {
            agreeButton.setEnabled(false);
            agreeButton.setText(ResourceUtils.getString(activity, "R.string.xg_protocol_agree_checking"));
        }
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onConsentAccepted(this);
        }
    }


    private void showDialog() {
        try {
            dialog.show();
            // lp is read after show, so the window's current height is kept and only the width is
            // scaled. For example, 0.9 of a 1080-pixel portrait width gives 972, and 0.6 of a
            // 2400-pixel landscape width gives 1440.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            float widthFraction = "landscape".equalsIgnoreCase(orientation)
                    ? 0.6F
                    : 0.9F;
            dialog.getWindow().setLayout(
                    (int) (displayMetrics.widthPixels * widthFraction)
                    , lp.height);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(
                    ResourceUtils.getResourceID(
                            activity
                            , "R.layout.xg_protocol_dialog_layout"));
            // bindViews must run after setContentView, because it finds every view in that layout
            // by name.
            bindViews(window);
        } catch (Exception e) {
            Log.e("XSDK", "privacy dialog show failed.", e);
        }
    }


    public void dismiss() {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.e("XSDK", "privacy dialog dismiss failed.", e);
        }
    }


    /**
     * Shows the retry message in the status line; the next agree tap hides it again.
     */
    public void showCheckRetryStatus() {
        showStatus("R.string.xg_protocol_check_retry");
    }


    /**
     * Works like showCheckRetryStatus but shows the wait-for-network message.
     */
    public void showWaitNetworkStatus() {
        showStatus("R.string.xg_protocol_wait_network");
    }
}
