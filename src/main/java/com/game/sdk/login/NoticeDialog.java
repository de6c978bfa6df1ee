/*
 * Shows a notice as a non-cancelable dialog whose HTML content is wrapped in a fixed page and
 * rendered in a WebView with JavaScript off. create stores the title, content and listener, then
 * calls showDialog, which registers the dialog with LoginManager, sizes the window, fills the
 * layout and loads the page. close and cancel both clear the listener and destroy the WebView
 * before dismissing, but only close calls NoticeManager.onViewClosed and fires the listener. When
 * the host Activity is destroyed, NoticeManager hears of it through onViewReshow, and recreateFor
 * rebuilds the dialog on another Activity with the same data.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.common.web.SimpleWVClient;
import com.game.sdk.ui.utils.HostSystemBars;

import java.util.Locale;

public class NoticeDialog {
    private final Dialog dialog;
    /**
     * Raw HTML spliced unescaped into the page body; a null value is spliced as the text "null".
     */
    private String content;
    private String title;
    private Context context;
    /**
     * Taken and cleared by close and cleared by cancel, so onNoticeFinished runs at most once per
     * instance.
     */
    private NoticeManager.NoticeFinishListener callback;
    /**
     * Null once destroyWebView or handleRenderGone has run; destroyWebView relies on this to skip
     * repeat teardown.
     */
    private WebView webView;

    public NoticeDialog(Context context, int themeResId) {
        this.context = context;
        this.dialog = new Dialog(context, themeResId);
        // Neither the back key nor an outside touch dismisses the dialog, so only close, cancel or
        // recreateFor end it.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            HostSystemBars.applyToWindow(this.dialog.getWindow(), context);
        }
    }

    public static NoticeDialog create(Context context, String title, String content, NoticeManager.NoticeFinishListener callback) {
        NoticeDialog dialog = new NoticeDialog(context, ResourceUtils.getResourceID(context, "R.style.ug_dialog_with_mask"));
        // These fields must be set before showDialog runs, because it reads the title and content
        // while building the view.
        dialog.context = context;
        dialog.content = content;
        dialog.title = title;
        dialog.callback = callback;
        dialog.showDialog();
        return dialog;
    }

    /**
     * 公告内容在 WebView 中渲染（保留标题/段落/列表/换行/图片等富文本）。
     * 关闭 JavaScript；链接点击由 {@link #tryOpenLink(String, boolean)} 交给系统浏览器打开。
     */
    private void setupWebView(Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Renders text at 90% of the default size.
        settings.setTextZoom(90);
        webView.setWebViewClient(new SimpleWVClient(null) {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView that the app handled the crash, so the app
                // keeps running; the dead view is then removed and the dialog closed.
                handleRenderGone(view);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or a null URL yields null, which tryOpenLink rejects.
                String url = request == null ? null : request.getUrl() != null ? request.getUrl().toString() : null;
                return tryOpenLink(url, request != null && request.hasGesture());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This older overload carries no gesture information, so every URL it receives is
                // treated as user-initiated.
                return tryOpenLink(url, true);
            }
        });
    }

    /**
     * Takes the dead view from the callback rather than the field, then clears the field and calls
     * close, so the listener still fires.
     */
    private void handleRenderGone(WebView view) {
        Log.w("XSDK", "webview render process gone, host closed: notice");
        ResourceUtils.removeSelfFromParent(view);
        try {
            view.destroy();
        } catch (Exception ex) {
            Log.e("XSDK", "notice webview destroy failed.", ex);
        }
        webView = null;
        close();
    }

    private void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Only ActivityNotFoundException is caught, so a link that no app can handle is logged
            // and dropped.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Log.w("XSDK", "no app can open the notice link");
        }
    }

    /** 仅放行"带用户手势 + http/https"的链接，其余一律不处理（返回 false = 不交给系统外跳）。 */
    private boolean tryOpenLink(String url, boolean hasUserGesture) {
        if (!isOpenableLink(hasUserGesture, url)) {
            return false;
        }
        openLink(url);
        // Returning true stops the WebView from loading the link itself; a false result leaves the
        // URL to the WebView.
        return true;
    }

    /** 公告点击外链：须"有用户手势"且协议为 http/https 才放行。 */
    static boolean isOpenableLink(boolean hasUserGesture, String url) {
        if (!hasUserGesture || url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private void showDialog() {
        // The dialog is shown first; everything below configures and fills the already visible
        // window.
        dialog.show();

        // Paired with unregisterView in the dismiss listener, so both close and cancel unregister
        // the dialog.
        LoginManager.getInstance().registerView(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LoginManager.getInstance().unregisterView(dialog);
                NoticeManager.getInstance().onViewDetached(NoticeDialog.this);
            }
        });

        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Acts only when the host Activity itself is destroyed, not on an ordinary detach;
                // NoticeManager is then asked to reshow this notice.
                if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                    NoticeManager.getInstance().onViewReshow(NoticeDialog.this);
                }
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // For example, a 2400px-wide landscape screen gives 1440px, and a 1080px portrait screen
        // gives 1058px (1058.4 truncated); the height keeps its current value.
        float widthMultiplier = GlobalConfig.getInstance().isOrientationLandscape() ? 0.6f : 0.98f;
        dialog.getWindow().setLayout((int) (metrics.widthPixels * widthMultiplier), params.height);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(ResourceUtils.getResourceID(context, "R.layout.ug_notice_dialog_view"));

        LinearLayout closeContainer = ResourceUtils.getViewByWindow(window, "R.id.ug_btn_close");
        closeContainer.setClickable(true);
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through close, so the listener fires and NoticeManager learns that the
                // notice closed.
                close();
            }
        });

        TextView tvTitle = ResourceUtils.getViewByWindow(window, "R.id.ug_notice_title");
        tvTitle.setText(title);

        // 根据窗口可见高度与标题区高度计算 WebView 容器高度
        View webViewWrapper = ResourceUtils.getViewByWindow(window, "R.id.ug_webview_wrapper");
        ViewGroup.LayoutParams wrapperParams = webViewWrapper.getLayoutParams();
        // Passes the window's visible height, the title row's layout height, the wrapper's
        // declared height and 120dp in pixels; the result becomes the wrapper's height.
        wrapperParams.height = WindowUtils.clampValue(
                WindowUtils.getVisibleHeight(context),
                ((View) tvTitle.getParent()).getLayoutParams().height,
                wrapperParams.height,
                DisplayUtils.dpToPx(context, 120f));
        webViewWrapper.setLayoutParams(wrapperParams);

        webView = ResourceUtils.getViewByWindow(window, "R.id.ug_webview");
        setupWebView(context);
        // The content goes into the body unchanged, and the styles cap images, figures, tables,
        // iframes and video at the container width so wide media does not scroll sideways.
        webView.loadDataWithBaseURL(
                null,
                "<!doctype html>\n"
                        + "<html>\n"
                        + "<head>\n"
                        + "<meta charset=\"utf-8\">\n"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                        + "<style>\n"
                        + "  body { margin: 0;}\n"
                        + "  .rich-content { padding: 12px; overflow-wrap: break-word; }\n"
                        + "  .rich-content img { max-width: 100%; height: auto !important; display: block; }\n"
                        + "  .rich-content figure { max-width: 100%; margin: 0; }\n"
                        + "  .rich-content table { width: 100%; border-collapse: collapse; }\n"
                        + "  .rich-content iframe, .rich-content video { max-width: 100%; height: auto; }\n"
                        + "</style>\n"
                        + "</head>\n"
                        + "<body>\n"
                        + "  <div class=\"rich-content\">\n"
                        + this.content
                        + "  </div>\n"
                        + "</body>\n"
                        + "</html>",
                "text/html", "utf-8", null);
    }

    /**
     * The field is cleared before destroy, so a second call, such as close after cancel, finds
     * null and does nothing; a failing destroy is logged, not thrown.
     */
    private void destroyWebView() {
        WebView view = webView;
        webView = null;
        if (view != null) {
            ResourceUtils.removeSelfFromParent(view);
            try {
                view.destroy();
            } catch (Exception ex) {
                Log.e("XSDK", "notice webview destroy failed.", ex);
            }
        }
    }

    /**
     * The title, content and listener are copied before cancel clears the listener; the old dialog
     * is dismissed without notifying anyone, and a new one is shown on the given Activity with the
     * same listener.
     */
    public NoticeDialog recreateFor(Activity activity) {
        String title = this.title;
        String content = this.content;
        NoticeManager.NoticeFinishListener noticeFinishListener = this.callback;
        cancel();
        return NoticeDialog.create(activity,title,content,noticeFinishListener);
    }

    public void close() {
        // The listener is taken and cleared first, so a second close does not call
        // onNoticeFinished again; onViewClosed still runs on every call, and the listener runs
        // last, after dismissal.
        NoticeManager.NoticeFinishListener callback = this.callback;
        this.callback = null;
        destroyWebView();
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                Log.e("XSDK", "notice dialog dismiss failed.", e);
            }
        }
        NoticeManager.getInstance().onViewClosed(this);

        if(callback != null) {
            callback.onNoticeFinished();
        }
    }

    /**
     * Ends the dialog without onViewClosed or the listener; the dismiss listener still runs, so
     * LoginManager and onViewDetached are still notified.
     */
    public void cancel() {
        this.callback = null;
        destroyWebView();
        try {
            this.dialog.dismiss();
        } catch (Exception e) {
            Log.e("XSDK", "notice dialog dismiss failed.", e);
        }
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }
}
