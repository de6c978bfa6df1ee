/*
 * Carries the fetch's manager, host activity, optional finish listener and session settings to
 * NoticeShowTask, which reads these fields directly.
 */
package com.game.sdk.login;

import android.app.Activity;

import com.game.sdk.common.log.Log;

/**
 * 拉取消息的回调：没有消息或失败时通知结束，有消息则切到宿主 UI 线程显示。
 */
class NoticeFetchCallback implements ResultCallback<Notice> {

    final NoticeManager manager;
    final NoticeManager.NoticeFinishListener finishListener;
    final Activity activity;
    final boolean checkSession;
    final long sessionId;

    NoticeFetchCallback(NoticeManager manager, NoticeManager.NoticeFinishListener finishListener, Activity activity, boolean checkSession, long sessionId) {
        this.manager = manager;
        this.finishListener = finishListener;
        this.activity = activity;
        this.checkSession = checkSession;
        this.sessionId = sessionId;
    }

    /**
     * A failed fetch ends the flow the same way as an empty one: the listener, when present, is
     * told once.
     */
    @Override public void onFailure(int code, String msg) {
        Log.e("XSDK", "checkAndShowNotice failed. code:" + code + ";msg:" + msg);
        if (finishListener != null) {
            finishListener.onNoticeFinished();
        }
    }

    @Override public void onSuccess(Notice notice) {
        Log.d("XSDK", "ug get notice success. hasNotice:" + (notice != null));
        if (notice == null) {
            if (finishListener != null) {
                finishListener.onNoticeFinished();
            }
            return;
        }
        // The work goes through the manager's activityRunner, so the session check and tryShow run
        // on the activity's UI thread.
        manager.activityRunner.runOnUi(activity, new NoticeShowTask(this, notice));
    }
}
