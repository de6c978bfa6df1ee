/*
 * Enforces age rules for logged-in minors. start stores the user and activity, and for under-18
 * users with sub-channel limits on it queries limit info. LoginCheckTask handles the result on the
 * UI thread: it stores loginSession and the blockEndTime deadline, applies the limit, and may
 * start a one-minute timer whose ticks block play once the deadline passes. checkOrderLimit
 * queries the same info before each payment and applies per-order and monthly caps by age. start
 * must run first, because the later calls read user and activity.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.os.SystemClock;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;

import java.util.Timer;
import java.util.TimerTask;

public class AgeLimitManager {

    /** 当前时间的限制信息. */
    volatile PayLimitInfo loginSession;
    /** 限制截止时间（elapsedRealtime ms），0表示不统计 */
    volatile long blockEndTime = 0;
    private static AgeLimitManager instance;

    ///////////////////////////////
    // 限制计数相关 变量
    ///////////////////////////////
    Activity activity;
    private volatile UUser user;
    private volatile Timer timer = new Timer();

    private AgeLimitManager() {
    }

    /** 关闭定时器 */
    private void stopTimer() {
        Log.d("XSDK", "begin stop local timer.");
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
                timer = null;
            } catch (Exception e) {
                Log.e("XSDK", "stop local timer failed.", e);
            }
        }
    }

    // 创建Timer的工厂
    TimerFactory timerFactory = new TimerFactory() {
        @Override
        public Timer create() {
            return new Timer();
        }
    };

    // 在UI线程执行任务
    UiRunner uiRunner = new UiRunner() {
        @Override
        public void runOnUi(Activity act, Runnable task) {
            act.runOnUiThread(task);
        }
    };

    // 弹出实名提示框
    DialogShower dialogShower = new DialogShower() {
        @Override
        public void showDialog(Activity act, CharSequence msg, boolean needCallback, RealNameTipDialog.Callback callback) {
            RealNameTipDialog.showWithDefaultButton(act, msg, needCallback, callback);
        }
    };

    /**
     * showLimitDialog, the login-query callbacks and startTimer use these replaceable fields.
     * showTipThenCallback, retryLimitQuery and OrderLimitCallback call RealNameTipDialog or
     * runOnUiThread directly, so swapping the fields does not affect them.
     */
    interface DialogShower {

        void showDialog(Activity act, CharSequence msg, boolean needCallback, RealNameTipDialog.Callback callback);
    }

    interface UiRunner {

        void runOnUi(Activity act, Runnable task);
    }

    interface TimerFactory {

        Timer create();
    }

    /**
     * Reached through checkOrderLimit only for users under 18; an age of 18 or more matches no
     * branch and leaves callback uncalled. Refusals report false at once while the tip is still
     * showing, but approvals report only after the tip is confirmed.
     */
    void checkPayRule(PayLimitInfo limit, UOrder order, final PayCallback callback) {
        if (user.getAge() < 8) {
            // 年龄 < 8,不可充值
            Log.d("XSDK", "pay rule. age < 8 . can not pay.");
            showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_rule4"), false, null);
            callback.onResult(false);
        } else if (user.getAge() < 16) {
            // 年龄 < 16,单笔不超过5000，每月不超过20000，超过则不可充值
            Log.d("XSDK", "pay rule. age < 16 . check pay.");
            // The price is converted with intValue. Example at age 12: a price of 3000 with 18000
            // already paid this month totals 21000, which is over 20000, so payment is refused.
            if (isPaymentOverLimit(user.getAge(), order.getPrice().intValue(), limit.getMonthTotalPay().longValue())) {
                showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_rule5_over"), false, null);
                callback.onResult(false);
            } else {
                showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_rule5"), true, new PayCallback() {
                    @Override
                    public void onResult(boolean result) {
                        callback.onResult(result);
                    }
                });
            }
        } else if (user.getAge() < 18) {
            // 年龄 < 18,单笔不超过10000，每月不超过40000，超过则不可充值
            Log.d("XSDK", "pay rule. age < 18 . check pay.");
            // Example at age 17: a price of 10000 with 30000 paid totals exactly 40000, which
            // passes because the check is strictly greater than.
            if (isPaymentOverLimit(user.getAge(), order.getPrice().intValue(), limit.getMonthTotalPay().longValue())) {
                showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_rule6_over"), false, null);
                callback.onResult(false);
            } else {
                showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_rule6"), true, new PayCallback() {
                    @Override
                    public void onResult(boolean result) {
                        callback.onResult(result);
                    }
                });
            }
        }
    }

    private void runLimitCheck(LimitCallback callback, long session) {
        // The first query of a login may retry once automatically; see LoginQueryFailTask.
        queryLimitAndRun(callback, true, session);
    }

    void queryLimitAndRun(final LimitCallback callback, boolean canRetry, long session) {
        // The token is captured now so that a response can be discarded if the login token changed
        // while the request was in flight.
        final String token = user.getToken();
        LimitQueryApi.queryLimit(user.getUid(), token, new LoginQueryCallback(this, session, token, callback, canRetry));
    }

    /**
     * A pure age-bracket test with strict bounds: an order equal to the single-order cap, or one
     * bringing the month exactly to its cap, passes.
     */
    static boolean isPaymentOverLimit(int age, long orderPrice, long monthTotal) {
        // 16岁以上 单笔最多 10000
        // 16岁以上 每月最多 40000
        // 8岁以上16岁下 单笔最多5000
        // 8岁以上16岁下 每月最多20000
        if (age >= 18) {
            // 18岁以上 - 没限制
            return false;
        } else if (age < 8) {
            // 8岁以下 - 禁止充值
            return true;
        } else if (age < 16) {
            return orderPrice > 5000 || (monthTotal + orderPrice) > 20000;
        } else {
            return orderPrice > 10000 || (monthTotal + orderPrice) > 40000;
        }
    }

    boolean applyLimit(RealNameTipType type, BooleanCallback callback) {
        // Needs loginSession to be set; LoginCheckTask sets it before calling here.
        if (loginSession.isLimited()) {
            Log.d("XSDK", "online rule. curr time is in age limit. can not game.");
            // 禁止游戏.
            showLimitDialog(type, false, false, null);
            if (callback != null) {
                callback.onResult(false);
            }
            return false;
        } else if (user.getAge() < 18 && GlobalConfig.getInstance().isIdcTimeLimitEnabled()) {
            // With the ID-card time limit on, minors see a notice. The callback gets true only
            // after the notice is confirmed, while this method returns true at once.
            showLimitDialog(RealNameTipType.RULE_TIP, true, true, callback);
        } else if (callback != null) {
            callback.onResult(true);
        }
        return true;
    }

    final void retryLimitQuery(final LimitCallback callback, final long session) {
        RealNameTipDialog.show(activity, ResourceUtils.getString(activity, "R.string.ug_rn_tip_limit_query_failed"),
            ResourceUtils.getString(activity, "R.string.ug_rn_tip_retry"), true, new RealNameTipDialog.Callback() {
                @Override
                public void onConfirm() {
                    // Starts a fresh attempt with canRetry true, so one more silent retry can
                    // happen before this dialog appears again.
                    queryLimitAndRun(callback, true, session);
                }
            });
    }

    private long getLeftSeconds() {
        // Integer division truncates toward zero, and the result goes negative once the deadline
        // has passed. Example: a deadline of 125000 ms with the clock at 5000 ms gives 120.
        return (blockEndTime - SystemClock.elapsedRealtime()) / 1000L;
    }

    /**
     * 当前是否有生效中的限制.
     *
     * @return true=有 false=没有
     */
    private boolean hasActiveLimit() {
        // Turns false once loginSession is marked limited or reset zeroes the deadline, so later
        // ticks stop before the expiry handling.
        return blockEndTime > 0 && activity != null && loginSession != null && !loginSession.isLimited();
    }

    /** 启动定时器 */
    final void startTimer() {
        // Cancels any running timer first, so repeated calls don't leave extra timers ticking.
        stopTimer();
        Log.d("XSDK", "begin start local timer to check online left time.");
        try {
            timer = timerFactory.create();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 60 * 1000L, 60 * 1000L);
        } catch (Exception e) {
            Log.e("XSDK", "start local timer failed.", e);
        }
    }

    /**
     * 定时器触发时，检查到截止时间的剩余时间，到期则重新判定限制.
     */
    private void onTimerTick() {
        if (!hasActiveLimit()) {
            return;
        }

        long secs = getLeftSeconds();
        Log.d("XSDK", "update local time. curr left time to next hour:" + secs);
        if (secs <= 0) {
            // Marked before posting to the UI thread, so further ticks return early in
            // hasActiveLimit.
            loginSession.setLimitState(true);
            final Activity act = activity;
            uiRunner.runOnUi(act, new Runnable() {
                @Override
                public void run() {
                    if (blockEndTime <= 0) {
                        // 执行之前，倒计时已经停止了，那么本次修正逻辑判定无效
                        Log.w("XSDK", "age limit expiry dropped. the countdown was stopped before it ran.");
                        return;
                    }
                    // applyLimit checks the limited flag just set above; when it reports false,
                    // the countdown is reset.
                    applyLimit(RealNameTipType.EXPIRED, new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (!result) {
                                // 不允许继续游戏，重置倒计时
                                reset();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 登录成功后调用此方法（自动获取时间限制信息，判断是否允许游戏）.
     *
     * @param act 当前activity
     * @param user 当前登录的用户
     */
    public void start(Activity act, UUser user, LimitCallback callback, long session) {
        // If any argument is null, the method returns without calling callback.
        if (act == null || user == null || callback == null) {
            return;
        }
        // Stored before any branch, so checkOrderLimit and the dialogs can use them even when no
        // limit query runs.
        this.user = user;
        activity = act;
        if (!GlobalConfig.getInstance().isIdcLimitEnabled()) {
            Log.w("XSDK", "id card limit is not open. just ignore");
            callback.onResult(true);
        } else if (this.user.getAge() < 18) {
            runLimitCheck(callback, session);
        } else {
            Log.w("XSDK", "the user now is over 18. don't apply age limit");
            callback.onResult(true);
        }
    }

    /**
     * 当需要进行充值时，调用此方法，判断是否可以进行充值并给出提示.
     *
     * @param order 当前订单信息
     * @param callback 回调接口
     */
    public void checkOrderLimit(final UOrder order, final PayCallback callback) {
        if (!GlobalConfig.getInstance().isIdcLimitEnabled()) {
            Log.w("XSDK", "id card limit is not open. just ignore");
            callback.onResult(true);
        } else if (user.getAge() < 18) {
            // Runs for every payment and has no retry; OrderLimitCallback treats any failed query
            // as a refusal.
            LimitQueryApi.queryLimit(user.getUid(), user.getToken(), new OrderLimitCallback(this, order, callback));
        } else {
            Log.d("XSDK", "the user now is over 18. just ignore age limit");
            if (GlobalConfig.getInstance().isPaySandboxEnabled()) {
                // When pay sandbox is enabled, adults see a tip, and the payment is allowed once
                // they confirm it.
                showTipThenCallback(ResourceUtils.getString(activity, "R.string.ug_rn_tip_for_sandbox"), true, new PayCallback() {
                    @Override
                    public void onResult(boolean result) {
                        callback.onResult(true);
                    }
                });
            } else {
                callback.onResult(true);
            }
        }
    }

    /** 在主activity onResume事件中，调用此方法。执行时间校准. */
    public void recheckOnResume() {
        if (!hasActiveLimit()) {
            // 忽略 未起用定时器
            return;
        }

        // secs is used only for this log line; onTimerTick recomputes it and handles expiry now
        // instead of at the next tick.
        long secs = getLeftSeconds();
        Log.d("XSDK", "age limit left time recheck on resume. left secs:" + secs);

        onTimerTick();
    }

    public void reset() {
        // With blockEndTime at zero, hasActiveLimit is false, so pending ticks and already-posted
        // expiry runnables do nothing.
        stopTimer();
        blockEndTime = 0;
    }

    public static AgeLimitManager getInstance() {
        if (instance == null) {
            instance = new AgeLimitManager();
        }
        return instance;
    }

    private void showLimitDialog(RealNameTipType type, final boolean flag, final boolean flag2, final BooleanCallback callback) {
        CharSequence tip = AgreementLinkHelper.linkify(activity, ResourceUtils.getString(activity, type.messageRes));
        // flag is also the dialog's needCallback argument and decides what confirm does: false
        // ends the game through reset and SdkManager exit, while true passes flag2 to the
        // callback.
        dialogShower.showDialog(activity, tip, flag, new RealNameTipDialog.Callback() {
            @Override
            public void onConfirm() {
                if (!flag) {
                    reset();
                    blockEndTime = 0;
                    SdkManager.getInstance().exit();
                } else {
                    if (callback != null) {
                        callback.onResult(flag2);
                    }
                }
            }
        });
    }

    private void showTipThenCallback(String msg, final boolean result, final PayCallback callback) {
        // result is delivered only after confirm and only when callback is non-null. checkPayRule
        // passes null for refusals because it reports those itself.
        RealNameTipDialog.showWithDefaultButton(activity, msg, true, new RealNameTipDialog.Callback() {
            @Override
            public void onConfirm() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * PayCallback carries the checkOrderLimit and checkPayRule decisions, LimitCallback the start
     * and limit-query results, and BooleanCallback the applyLimit outcomes.
     */
    public interface PayCallback {

        void onResult(boolean result);
    }

    public interface LimitCallback {

        void onResult(boolean result);
    }

    public interface BooleanCallback {

        void onResult(boolean result);
    }
}
