/*
 * Modal dialog that shows a removal time and day count and reports the user's revoke or decline
 * choice to an ActionListener. formatTime and formatMessage build the text, and onCreate wires the
 * two buttons. show and dismiss keep LoginManager's surface registration in step with whether the
 * dialog is visible. setLoading may run before onCreate: the flag is kept in buttonsEnabled and
 * applied once the buttons exist.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RemovalConfirmDialog extends Dialog implements RevokeLoginFlow.RevokeDialog {

    public interface ActionListener {
        void onRevoke();
        void onDecline();
    }

    private final Activity activity;
    private final long removalTime;
    private final int days;
    private final ActionListener listener;
    private boolean buttonsEnabled = true;

    private Button revokeButton;
    private Button declineButton;

    public RemovalConfirmDialog(Activity activity, long removalTime, int days, ActionListener listener) {
        super(activity, ResourceUtils.getResourceID(activity, "R.style.ug_dialog_with_mask"));
        this.activity = activity;
        this.removalTime = removalTime;
        this.days = days;
        this.listener = listener;
    }

    /**
     * Formats in the given zone with a fixed US locale, so the digits do not depend on the device
     * locale. For example, 0 in UTC gives 1970-01-01 00:00.
     */
    static String formatTime(long removalTime, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(removalTime));
    }

    /**
     * The template receives the formatted time first and the day count second. Negative days are
     * clamped, so -3 shows as 0.
     */
    static String formatMessage(String template, long removalTime, int days, TimeZone timeZone) {
        String formattedTime = formatTime(removalTime, timeZone);
        int safeDays = Math.max(0, days);
        return String.format(Locale.US, template, formattedTime, safeDays);
    }

    @Override
    public void show() {
        super.show();
        // Registration happens only after super.show returns, and dismiss unregisters before the
        // window is torn down.
        LoginManager.getInstance().registerSurface(this);
    }

    @Override
    public void dismiss() {
        LoginManager.getInstance().unregisterLoginSurface(this);
        // Any exception from super.dismiss is logged and swallowed, so a failing dismiss does not
        // reach callers of close or dismiss.
        try {
            super.dismiss();
        } catch (Exception e) {
            Log.e("XSDK", "removal confirm dialog dismiss failed.", e);
        }
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void setLoading(boolean loading) {
        buttonsEnabled = !loading;
        updateButtons();
    }

    /**
     * super is not called, so Back never closes the dialog by itself; it only reports a decline.
     */
    @Override
    public void onBackPressed() {
        // 返回键等同于拒绝
        notifyDecline();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HostSystemBars.applyToWindow(getWindow(), activity);
        // Cancel and outside taps are disabled, which leaves the buttons and Back as the user's
        // only inputs.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // This must come before setContentView, because Android rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getResourceID(activity, "R.layout.ug_removal_confirm_view"));

        Window window = getWindow();
        // Without a window the method returns before the buttons are looked up, so they stay null
        // and updateButtons does nothing.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView contentText = (TextView) ResourceUtils.getViewByWindow(window, "R.id.ug_removal_confirm_content");
        contentText.setText(formatMessage(
                ResourceUtils.getString(activity, "R.string.ug_removal_confirm_message"),
                removalTime,
                days,
                TimeZone.getDefault()));

        revokeButton = (Button) ResourceUtils.getViewByWindow(window, "R.id.ug_removal_confirm_revoke");
        declineButton = (Button) ResourceUtils.getViewByWindow(window, "R.id.ug_removal_confirm_decline");
        revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyRevoke();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDecline();
            }
        });
        updateButtons();
    }

    void notifyDecline() {
        listener.onDecline();
    }

    void notifyRevoke() {
        listener.onRevoke();
    }

    private void updateButtons() {
        if (revokeButton != null) {
            revokeButton.setEnabled(buttonsEnabled);
        }
        if (declineButton != null) {
            declineButton.setEnabled(buttonsEnabled);
        }
    }
}
