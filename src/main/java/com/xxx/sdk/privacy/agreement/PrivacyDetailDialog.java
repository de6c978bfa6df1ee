/*
 * Shows one agreement document in a non-cancelable, transparent dialog sized as a fraction of the
 * screen, with a title, a back control and a WebView loaded from the given URL. The static show
 * method builds a fresh instance, fills its fields and calls showDialog, which inflates the layout
 * and then attaches the WebView shared through PrivacyWebViewHolder. A WebLoadFailurePanel wraps
 * that view and is registered as the holder's load listener, so load results reach the panel and
 * its retry action comes back to retry. Dismissing the dialog tells the panel its host has closed.
 */
package com.xxx.sdk.privacy.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.WebLoadFailurePanel;
import com.game.sdk.ui.utils.HostSystemBars;

public class PrivacyDetailDialog {
    private Dialog dialog;
    private Context context;
    private String url;
    private String title;
    private WebView webView;
    private WebLoadFailurePanel loadFailurePanel;
    private String orientation;


    /**
     * Back-press cancel and outside taps are both disabled, so the back control wired in
     * showDialog, which calls dismiss, is the dialog's own way to close.
     */
    public PrivacyDetailDialog(Context context, int themeResId) {
        this.context = context;
        dialog = new Dialog(context, themeResId);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        HostSystemBars.follow(dialog.getWindow(), context);
    }


    public static void show(Context context
            , String title
            , String url
            , String orientation) {
        PrivacyDetailDialog detailDialog = new PrivacyDetailDialog(
                context
                , ResourceUtils.getResourceID(
                context
                , "R.style.xg_privacy_dialog"));
        // url, title and orientation must be set before showDialog, which reads all of them.
        detailDialog.context = context;
        detailDialog.url = url;
        detailDialog.title = title;
        detailDialog.orientation = orientation;
        detailDialog.showDialog();
    }


    private void attachWebView(Window window) {
        ViewGroup panel = ResourceUtils.getViewByWindow(window, "R.id.xg_webview_wrapper");
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        webView = PrivacyWebViewHolder.getInstance().getWebView(context);
        if (webView == null) {
            return;
        }
        // The WebView is one shared instance that may still sit in a former dialog's layout, and a
        // view can have only one parent, so it is detached before being added here.
        ResourceUtils.removeSelfFromParent(webView);
        panel.addView(webView);
        loadFailurePanel = new WebLoadFailurePanel(webView, new WebLoadFailurePanel.IRetryAction() {
            @Override
            public void onRetry() {
                retry();
            }
        });
        // The panel is registered before loadPage so it sees the load request and the later
        // success or failure of this page.
        PrivacyWebViewHolder.getInstance().setLoadListener(loadFailurePanel);
        PrivacyWebViewHolder.getInstance().loadPage(url);
    }


    private void showDialog() {
        dialog.show();
        // Whether the dialog closes through the back control or a direct dismiss, the panel is
        // told its host is gone. It stays null when the wrapper or WebView was missing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (loadFailurePanel != null) {
                    loadFailurePanel.onHostClosed();
                }
            }
        });

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Any orientation other than "landscape" in any case, null included, gets portrait sizing.
        // For example, a 2400x1080 landscape screen gives a 1440x918 dialog, and a 1080x2400
        // portrait screen gives 972x1920.
        boolean isLandscape = "landscape".equalsIgnoreCase(orientation);
        float widthFraction;
        float heightFraction;
        if (isLandscape) {
            widthFraction = 0.6F;
            heightFraction = 0.85F;
        } else {
            widthFraction = 0.9F;
            heightFraction = 0.8F;
        }
        int width = (int) (displayMetrics.widthPixels * widthFraction);
        int height = (int) (displayMetrics.heightPixels * heightFraction);
        dialog.getWindow().setLayout(width, height);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Views are looked up by name only after this layout is set, so those lookups and
        // attachWebView must follow it.
        window.setContentView(
                ResourceUtils.getResourceID(
                        context
                        , "R.layout.xg_protocol_detail_view"));

        View back = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_detail_back");
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView titleView = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_detail_title");
        titleView.setText(title);
        View card = ResourceUtils.getViewByWindow(window, "R.id.xg_protocol_detail_card");
        if (card != null) {
            // Clipping to the outline makes the card's background outline clip its children, the
            // WebView included.
            card.setClipToOutline(true);
        }
        attachWebView(window);
    }


    private void retry() {
        // After the render process has died the old view is not reused: it is destroyed, and
        // attachWebView builds a new one and loads the URL into it. Otherwise the same view simply
        // loads the URL again.
        if (PrivacyWebViewHolder.getInstance().isRenderGone()) {
            PrivacyWebViewHolder.getInstance().destroyWebView();
            attachWebView(dialog.getWindow());
            return;
        }
        PrivacyWebViewHolder.getInstance().loadPage(url);
    }


    public void dismiss() {
        if (dialog != null) {
            // Dismiss failures are logged, not thrown, so callers need no handling.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e("XSDK", "privacy detail dialog dismiss failed.", e);
            }
        }
    }
}
