/*
 * Fetches messages through AccountApi and shows each one in a NoticeDialog over a host page.
 * ObjectStack decides, for each offer, whether to show, replace, queue or skip. currentView is the
 * single dialog on screen, and pendingNotice is its host-free copy, used to show it again when a
 * host returns. Dialog and host lifecycle calls feed into the stack, and the numeric codes it
 * returns choose the action. hostChecker is handed to the stack so that only showing dialogs and
 * live activities count as hosts.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.common.log.Log;

import java.util.List;

/**
 * 管理 UG 消息弹框：按宿主排队，同一时刻只显示一个；宿主变化时重新挂载、转移或关闭。
 */
public class NoticeManager {

    private static NoticeManager instance;
    private final ObjectStack queue = new ObjectStack();
    private NoticeDialog currentView;
    /**
     * 最近显示的消息（不带宿主），宿主恢复时用于重新显示。
     */
    private PendingNotice pendingNotice;

    /** 取宿主对应的 Activity：弹框取其所属 Activity，否则宿主本身就是 Activity。 */
    private static Activity toActivity(Object host) {
        // A null host casts to null, which hostChecker treats as unusable; a host that is neither
        // a BaseDialog nor an Activity throws ClassCastException.
        return (host instanceof BaseDialog) ? ((BaseDialog) host).getActivity() : (Activity) host;
    }

    /** 关闭当前显示的消息弹框。 */
    private void dismissCurrent() {
        // The field is cleared before cancel, so if cancelling reports back through onViewClosed
        // or onViewDetached, the dialog no longer matches currentView and is ignored.
        NoticeDialog dialog = currentView;
        currentView = null;
        if (dialog != null) {
            dialog.cancel();
        }
    }

    private void onHostEvent(ObjectStack.StackResult outcome, Object host) {
        // DEFERRED only closes the dialog and keeps pendingNotice for a later reattach; REMOVED
        // also forgets it, so that message will not be shown again.
        if (outcome.code == ObjectStack.StackResult.DEFERRED) {
            dismissCurrent();
            Log.d("XSDK", "ug notice detached from its host. host:" + host.getClass().getSimpleName());
        } else if (outcome.code == ObjectStack.StackResult.REMOVED) {
            dismissCurrent();
            pendingNotice = null;
            Log.d("XSDK", "ug notice dismissed with its host. host:" + host.getClass().getSimpleName());
        }
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    /** 拉取并显示消息；显示前检查所属登录会话是否仍是当前会话。 */
    public void showNoticeWithSession(Activity activity, int noticeType, long expectedSession) {
        checkAndShow(activity, noticeType, null, true, expectedSession);
    }

    /**
     * 拉取并显示消息。
     *
     * @param context        宿主页面
     * @param noticeType     消息类型
     * @param finishListener 没有消息或无法显示时回调
     */
    public void showNoticeWithCallback(Activity context, int noticeType,
                                         NoticeFinishListener finishListener) {
        checkAndShow(context, noticeType, finishListener, false, 0);
    }

    private void checkAndShow(Activity activity, int noticeType, NoticeFinishListener finishListener,
                              boolean requireSession, long expectedSession) {
        AccountApi.fetchMessages(noticeType, new NoticeFetchCallback(
                this, finishListener, activity, requireSession, expectedSession));
    }

    /** 把消息放进队列，按队列的结果决定显示、排队或跳过。 */
    void tryShow(PendingNotice notice) {
        // The stack returns a code plus, in outcome.value, the host to use. With REDIRECTED the
        // notice never shows, and its finish listener is told at once.
        ObjectStack.StackResult outcome = queue.offer(notice, notice.host, notice.callback != null, hostChecker);
        if (outcome.code == ObjectStack.StackResult.REDIRECTED) {
            Log.w("XSDK", "ug notice skipped. no usable host.");
            if (notice.callback != null) notice.callback.onNoticeFinished();
            return;
        }
        if (outcome.code == ObjectStack.StackResult.REPLACED) {
            dismissCurrent();
            Log.d("XSDK", "ug notice replaced by a newer one.");
        }
        if (outcome.code == ObjectStack.StackResult.BLOCKED) {
            Log.d("XSDK", "ug notice queued behind the one waiting to be closed.");
            return;
        }
        // Reached for every other code, including after a replacement; the host comes from
        // outcome.value, not from notice.host.
        showPending(toActivity(outcome.value), notice);
        Log.d("XSDK", "ug notice shown. host:" + outcome.value.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private void showNext(boolean discardDeferred) {
        currentView = null;
        pendingNotice = null;
        // Both fields are cleared first. Each notice drained from the stack goes back through
        // tryShow, so it may show, queue or be skipped again.
        for (PendingNotice n : (List<PendingNotice>) (List) queue.clear(discardDeferred)) {
            tryShow(n);
        }
    }

    /** 在指定页面上显示消息，并记下消息内容以便之后重新显示。 */
    private void showPending(Activity activity, PendingNotice notice) {
        // The copy has a null host, so it keeps only title, content and callback, ready to be
        // shown on whatever activity comes back.
        pendingNotice = new PendingNotice(null, notice.title, notice.content, notice.callback);
        currentView = NoticeDialog.create(activity, notice.title, notice.content, notice.callback);
    }

    NoticeRunner activityRunner = new NoticeRunner() {
        @Override
        public void runOnUi(Activity activity, Runnable task) {
            activity.runOnUiThread(task);
        }
    };

    /** 当前消息弹框关闭后显示下一条。 */
    public void onViewClosed(NoticeDialog view) {
        // Stale dialogs are ignored; only closing the current one advances the queue, passing
        // false to clear.
        if (view == null || view != currentView) {
            return;
        }
        showNext(false);
    }

    public void onHostAttached(Activity host) {
        onHostStateChanged((Object) host, true);
    }

    public void onHostStateChanged(Activity activity, boolean active) {
        onHostStateChanged((Object) activity, active);
    }

    public void onViewReshow(NoticeDialog view) {
        if (view == null || view != currentView) {
            return;
        }
        Object host = queue.current();
        ObjectStack.StackResult outcome = queue.remove(host);
        onHostEvent(outcome, host);
    }

    public void onHostStateChanged(Object host, boolean active) {
        // Only RESUMED acts. A remembered notice with no view is then shown on the host's activity,
        // a still-showing view is rebuilt on it, and otherwise the stack is drained with true.
        ObjectStack.StackResult outcome = queue.resume(host, active, hostChecker);
        if (outcome.code != ObjectStack.StackResult.RESUMED) {
            return;
        }
        Activity activity = toActivity(host);
        NoticeDialog oldView = currentView;
        if (oldView == null && pendingNotice != null) {
            showPending(activity, pendingNotice);
            Log.d("XSDK", "ug notice reattached. host:" + host.getClass().getSimpleName());
        } else if (oldView != null && oldView.isShowing()) {
            currentView = oldView.recreateFor(activity);
            Log.d("XSDK", "ug notice moved onto the top login flow page. host:" + host.getClass().getSimpleName());
        } else {
            showNext(true);
        }
    }

    /**
     * Closes the current dialog, then clears the stack with discardDeferred true, so the notices it
     * held back are dropped rather than offered again.
     */
    public void clearAll() {
        dismissCurrent();
        showNext(true);
    }

    /** 消息流程结束（没有消息或无法显示）时回调。 */
    public interface NoticeFinishListener {
        void onNoticeFinished();
    }

    public void onViewDetached(NoticeDialog view) {
        if (view == null || view != currentView) {
            return;
        }
        showNext(true);
    }

    /** 在宿主页面的 UI 线程上执行任务。 */
    interface NoticeRunner {
        void runOnUi(Activity activity, Runnable task);
    }

    /** 宿主移除时从队列中移出，并按结果关闭消息弹框。 */
    public void onHostRemoved(Object host) {
        ObjectStack.StackResult outcome = queue.remove(host);
        onHostEvent(outcome, host);
    }

    /** 宿主是否可用：弹框须正在显示，所属 Activity 须未结束、未销毁。 */
    private final ObjectStack.Matcher hostChecker = new ObjectStack.Matcher() {
        @Override
        public boolean matches(Object host) {
            if (host instanceof BaseDialog && !((BaseDialog) host).isShowing()) {
                return false;
            }
            Activity activity = toActivity(host);
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }
    };

    /** 一条待显示的消息：宿主、标题、内容和结束回调。 */
    static final class PendingNotice {
        final Activity host;
        final String title;
        final String content;
        final NoticeFinishListener callback;

        PendingNotice(Activity host, String title, String content, NoticeFinishListener callback) {
            this.host = host;
            this.title = title;
            this.content = content;
            this.callback = callback;
        }
    }
}
