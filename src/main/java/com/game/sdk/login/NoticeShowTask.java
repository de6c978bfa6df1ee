/*
 * Runs on the host activity's UI thread after a successful fetch. Unless the fetch asked for a
 * session check, the notice always goes to tryShow.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

/**
 * 拉取到消息后在宿主 UI 线程上执行：登录会话已结束则丢弃，否则交给 {@link NoticeManager} 显示。
 */
class NoticeShowTask implements Runnable {

    final NoticeFetchCallback fetchCallback;
    final Notice notice;

    NoticeShowTask(NoticeFetchCallback fetchCallback, Notice notice) {
        this.fetchCallback = fetchCallback;
        this.notice = notice;
    }

    @Override public void run() {
        if (fetchCallback.checkSession && !LoginManager.getInstance().isCurrentSession(fetchCallback.sessionId)) {
            Log.d("XSDK", "ug notice dropped. the login it belongs to is already over.");
            return;
        }
        // The notice is wrapped with the fetch's activity as host and its finish listener, which
        // may be null.
        fetchCallback.manager.tryShow(new NoticeManager.PendingNotice(fetchCallback.activity,
                notice.getTitle(), notice.getContent(), fetchCallback.finishListener));
    }
}
