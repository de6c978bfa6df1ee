/*
 * Tracks whether the app is in the foreground from activity start and stop callbacks, and tells
 * one listener about each change. A single shared TrackerHolder owns the registered tracker and
 * the listener; registerApp must run before setCallback, or setCallback throws. Each callback
 * hands the activity to ForegroundCounter, which keeps the started activities by identity and
 * reports only real state changes, so the listener sees foreground and background events in turn.
 * The counter starts in the foreground, so the first activity start after launch does not call
 * onForeground.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * 前后台实时判定 Tracker。
 *
 * <p>以 {@code ActivityLifecycleCallbacks} 的 {@code onActivityStarted} / {@code onActivityStopped}
 * 计数：后台时任意 Activity 进入 started 置前台；全部 Activity stopped 且未在配置变更
 *（旋转/分屏）时置后台。
 *
 * <p>回调须先经 {@link #registerApp(Application)} 注册，否则 {@link #setCallback(ForegroundListener)}
 * 抛出 {@link IllegalStateException}。
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * 前后台变更回调。
     */
    public interface ForegroundListener {
        /**
         * 由后台转为前台。
         */
        void onForeground(Activity activity);

        /** 全部 Activity stopped 且非配置变更。 */
        void onBackground();
    }

    /**
     * One holder per process; register ignores repeat calls, so at most one tracker is ever
     * registered.
     */
    private static final TrackerHolder SHARED_HOLDER = new TrackerHolder();

    private final ForegroundCounter counter = new ForegroundCounter();
    private final TrackerHolder holder;

    private ActivityTracker(TrackerHolder holder) { this.holder = holder; }

    public static void registerApp(Application app) {
        SHARED_HOLDER.register(app);
    }

    /**
     * 设置前后台回调，仅首次设置生效；未注册 Application 时抛出 IllegalStateException。
     */
    public static void setCallback(ForegroundListener listener) { SHARED_HOLDER.setCallback(listener); }

    @Override
    public void onActivityStarted(Activity activity) {
        // The listener is read on every event; before setCallback it is null, and changes are
        // still tracked but not reported.
        ForegroundListener listener = holder.getCallback();
        if (counter.onEnter(activity) && listener != null) {
            listener.onForeground(activity);
        }
    }

    /** stopped：配置变更（旋转/分屏）经 isChangingConfigurations 放过。 */
    @Override
    public void onActivityStopped(Activity activity) {
        ForegroundListener listener = holder.getCallback();
        // On rotation the old instance stops with changing true and the new instance starts while
        // state is still foreground, so neither event reaches the listener.
        boolean changing = activity != null && activity.isChangingConfigurations();
        if (counter.onExit(activity, changing) && listener != null) {
            listener.onBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * 前后台判定计数器（纯逻辑，无 Android 依赖）。
     *
     * <p>计的是"可见 Activity 集合"（按对象身份去重，非简单 ±1）；初始视为前台。
     */
    public static class ForegroundCounter {

        /**
         * Identity keys make two activities that are equal by equals() count separately, and
         * starting the same instance twice adds it only once.
         */
        private final Set<Object> visibleTokens = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * The counter starts in the foreground, so the first onEnter returns false.
         */
        private boolean foreground = true;

        /**
         * Activity onStart：加入可见集合。非前台则转前台；若已前台 no-op。
         * @return true 表示发生后台→前台转换；false 表示原本已前台。
         */
        public boolean onEnter(Object token) {
            visibleTokens.add(token);
            // Example: while already in the foreground, starting A gives the set {A} and returns
            // false.
            if (foreground) return false;
            foreground = true;
            return true;
        }

        /**
         * Activity onStop：移出可见集合。仅当全部 Activity 不可见（visibleTokens 为空）且非配置变更
         * 时置后台。token 不在集合时 remove 为 no-op；已在后台 no-op（返回 false）。
         * @return true 表示发生前台→后台转换；false 表示未发生转换。
         */
        public boolean onExit(Object token, boolean isChangingConfigurations) {
            visibleTokens.remove(token);
            // During a configuration change the token is still removed, but no transition happens
            // even if the set becomes empty.
            if (isChangingConfigurations) {
                return false;
            }
            // Example: with A and B started, stopping A leaves {B} and returns false; stopping B
            // empties the set and returns true once, and any further stop returns false.
            if (!visibleTokens.isEmpty()) {
                return false;
            }
            if (!foreground) return false;

            foreground = false;
            return true;
        }
    }

    static final class TrackerHolder {

        /**
         * volatile lets lifecycle callbacks see a listener set on another thread without taking
         * the lock.
         */
        private volatile ForegroundListener callback;
        private ActivityTracker tracker;

        synchronized void register(Application app)  {
            // A null app or a second registration is ignored.
            if (this.tracker != null || app == null) return;
            tracker = new ActivityTracker(this);
            app.registerActivityLifecycleCallbacks(tracker);
        }

        ForegroundListener getCallback() { return callback; }

        synchronized void setCallback(ForegroundListener listener)  {
                if (this.tracker == null) {
                    throw new IllegalStateException(
                            "宿主 Application 未继承 UGApplication 也未转调 UGApplicationWrapper："
                            + "前后台回调未注册，前后台判定不生效，SDK 无法初始化");
                }

            // The first listener wins, and later calls are ignored without notice.
            if (this.callback == null)  this.callback = listener;
        }
    }
}
