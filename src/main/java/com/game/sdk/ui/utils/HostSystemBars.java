/*
 * Makes SDK-owned windows copy the status and navigation bar state of a host Activity. follow puts
 * a window in a cache keyed weakly by Window. Each window gets a WindowBarsTracker that finds the
 * host whose state should be used, reads that state through a BarsHost and applies a BarsUtils
 * config to the window. Once the window is attached, the tracker hooks a pre-draw listener on the
 * host's decor so that host changes are copied on later frames. If no live host is found, bars
 * come from the game Activity's manifest theme and the app's metadata.
 */
package com.game.sdk.ui.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.login.LoginManager;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 通用状态栏/导航栏工具类。
 * <p>
 * 支持从任意 Context 路由到宿主 Activity 窗口。
 */
public final class HostSystemBars {

    private HostSystemBars() {
    }

    /**
     * A single cache for the whole process, used by both follow and AuthBarsHelper, so both
     * resolve hosts through the same chain of tracked windows.
     */
    private static final WindowBarsCache<Window, Activity> windowBarsCache = new WindowBarsCache<>(new DefaultBarsHost());


    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. Returns
     * null for a null context, for a chain ending in a context that is not a wrapper, or for a
     * wrapper whose base is itself, which would otherwise loop forever.
     */
    public static Activity findActivity(Context context) {
        Context ctx = context;
        while (ctx != null) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            if (ctx instanceof ContextWrapper) {
                Context base = ((ContextWrapper) ctx).getBaseContext();
                // Add a loop checker for base context
                if (base == ctx) {
                    return null;
                }
                ctx = base;
            } else {
                return null;
            }
        }
        return null;
    }

    // ====== 入口方法 ======
    /**
     * 让 Activity 的窗口跟随当前有效宿主 Activity 的状态栏/导航栏配置。
     * <p>
     * 不调用 requestFeature、不设置 LAYOUT_SHORT_EDGES。
     */
    public static void followActivityBars(Activity activity) {
        if (activity == null) {
            return;
        }
        // The window follows LoginManager's valid host rather than the activity itself; unlike
        // applyToActivity, no title or cutout change is made.
        follow(activity.getWindow(), LoginManager.getInstance().getValidHost());
    }

    /**
     * 对 SDK 自身创建的窗口去掉标题栏、允许延伸到短边刘海区域，并跟随宿主 Activity 的状态栏/导航栏。
     * <p>
     * 宿主由 context 解析；window 为 null 时安全返回。
     */
    public static void applyToWindow(Window window, Context context) {
        if (window == null) {
            return;
        }
        // Android rejects requestFeature once content has been added, so this method must run
        // before the window's content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        layoutInShortEdgeCutout(window);
        HostSystemBars.follow(window, context);
    }

    /**
     * 将 window 加入跟踪，跟随 context 所属 Activity 的状态栏/导航栏。
     */
    public static void follow(Window window, Context context) {
        // A null or non-Activity context gives a null host; the window is still tracked and shows
        // the prelaunch bars. Calling again for the same window only changes its host and applies
        // the state again.
        windowBarsCache.setEntry(window, findActivity(context));
    }

    /**
     * Bit 1 sets the status bar hidden or shown, while bit 2 can only hide navigation. For
     * example, flags 2 shows the status bar and hides navigation; flags 0 shows the status bar and
     * leaves navigation as it is.
     */
    static void applyBarState(BarsApplier applier, int flags) {
        applier.setStatusBarHidden((flags & 1) != 0);
        if ((flags & 2) != 0) {
            applier.hideNavigationBar();
        }
    }

    /**
     * 创建不获取焦点、不拦截窗口外触摸的 LayoutParams。
     */
    public static WindowManager.LayoutParams createFullscreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Only the flags are set; every other field keeps its LayoutParams default.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        return params;
    }


    /**
     * 对 Activity 的 window 调用 applyToWindow，跟随当前有效宿主。
     */
    public static void applyToActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Same host source as followActivityBars, plus the title and cutout setup of
        // applyToWindow, so the requestFeature timing rule applies here as well.
        HostSystemBars.applyToWindow(activity.getWindow(), LoginManager.getInstance().getValidHost());
    }


    /**
     * Handle returned by addPreDraw. It keeps the view whose observer got the listener, so
     * removePreDraw can remove it from that same observer.
     */
    private static final class PreDrawHolder {
        final View view;
        final ViewTreeObserver.OnPreDrawListener preDrawListener;

        PreDrawHolder(View view, ViewTreeObserver.OnPreDrawListener listener) {
            this.view = view;
            this.preDrawListener = listener;
        }
    }

    // ====== WindowBarsCache ======

    static final class WindowBarsCache<W, H> {
        /**
         * All platform access goes through this object; the cache and its trackers use nothing
         * else.
         */
        private final BarsHost<W, H> host;
        /**
         * Weak keys let an entry disappear once nothing else holds its window. The tracker stored
         * as the value refers to its window only weakly, so it does not keep its own key alive.
         */
        private final Map<W, WindowBarsTracker<W, H>> entries = new WeakHashMap<W, WindowBarsTracker<W, H>>();

        WindowBarsCache(BarsHost<W, H> host) {
            this.host = host;
        }

        /**
         * Returns the config's bar bits for the resolved host, or 0 when there is no live host or
         * no state, so callers then hide nothing. There is no prelaunch fallback here, unlike
         * applyState.
         */
        int computeFlags(H host) {
            H active = findActiveHost(host);
            BarsUtils.BarsState state = (active == null) ? null : this.host.getBarsState(active);
            if (state == null) {
                return 0;
            }
            int sdk = this.host.sdkVersion();
            BarsUtils.BarsConfig config = BarsUtils.buildConfig(sdk, state, BarsUtils.stateMask(sdk, state));
            return config.barTypes;
        }

        /**
         * For a new window the host is set before attachListener, because attachListener may call
         * onAttached at once and applyState needs the host then. applyState runs again afterwards
         * in both branches, so a new host takes effect immediately.
         */
        void setEntry(W window, H host) {
            if (window == null) {
                return;
            }
            WindowBarsTracker<W, H> tracker = this.entries.get(window);
            if (tracker == null) {
                tracker = new WindowBarsTracker<W, H>(this, window);
                this.entries.put(window, tracker);
                tracker.setHost(host);
                this.host.attachListener(window, tracker);
            } else {
                tracker.setHost(host);
            }
            tracker.applyState();
        }

        /**
         * Follows tracked windows up the chain: if a host's own window is being followed, that
         * window's host is used instead, for at most 8 hops. Example: a dialog follows activity A,
         * A's window follows B, and B's window is untracked, so B is returned. Returns null if any
         * host on the way is destroyed or the chain exceeds 8 hops, which also ends a cycle.
         */
        H findActiveHost(H host) {
            H current = host;
            int depth = 0;
            while (depth < 8 && current != null) {
                if (!this.host.isActivityAlive(current)) {
                    return null;
                }
                W window = this.host.getWindow(current);
                WindowBarsTracker<W, H> tracker = (window != null) ? this.entries.get(window) : null;
                if (tracker == null) {
                    return current;
                }
                current = tracker.getHost();
                depth++;
            }
            return null;
        }
    }

    // ====== WindowBarsTracker ======

    static final class WindowBarsTracker<W, H> implements AttachCallback, Runnable {
        private final WindowBarsCache<W, H> cache;
        private final WeakReference<W> windowRef;
        /**
         * Host given by setHost; it may itself be a follower and is resolved through
         * findActiveHost.
         */
        private WeakReference<H> lastHost = new WeakReference<H>(null);
        /**
         * Resolved host from the last applyState; run and the pre-draw listener read this one, not
         * lastHost.
         */
        private WeakReference<H> currentHost = new WeakReference<H>(null);
        /**
         * Mask from stateMask at the last applyState; run reuses it when it rebuilds a config, so
         * only applyState recomputes it.
         */
        private int lastMask;
        /**
         * Handle from addPreDraw; null when no listener is installed or the host had no decor.
         */
        private Object preDrawHandle;
        private boolean attached;
        /**
         * Key of the host state last applied; Long.MIN_VALUE means none is known.
         */
        private long lastStateKey = Long.MIN_VALUE;

        WindowBarsTracker(WindowBarsCache<W, H> cache, W window) {
            this.cache = cache;
            this.windowRef = new WeakReference<W>(window);
        }

        /**
         * Removing the old listener first keeps at most one pre-draw listener per tracker, even
         * though applyState runs on every setEntry and every attach.
         */
        private void reattachListener() {
            detachListener();
            H host = currentHost.get();
            if (host != null) {
                preDrawHandle = cache.host.addPreDraw(host, this);
            }
        }

        @Override
        public void onAttached() {
            this.attached = true;
            this.applyState();
        }

        @Override
        public void onDetached() {
            this.attached = false;
            detachListener();
        }

        private void detachListener() {
            if (preDrawHandle != null) {
                cache.host.removePreDraw(preDrawHandle);
                preDrawHandle = null;
            }
        }

        /**
         * Resolves from the direct host each time, so changes further up the chain are picked up
         * whenever the state is reapplied.
         */
        void applyState() {
            W window = windowRef.get();
            if (window == null) {
                return;
            }
            BarsHost<W, H> barsHost = this.cache.host;
            H active = this.cache.findActiveHost(lastHost.get());
            BarsUtils.BarsState state = (active == null) ? null : barsHost.getBarsState(active);
            BarsUtils.BarsConfig config;
            if (state == null) {
                // With no readable state, currentHost is cleared so run detaches on the next
                // frame, and the manifest-based prelaunch config is used instead.
                currentHost = new WeakReference<H>(null);
                lastMask = 0;
                lastStateKey = Long.MIN_VALUE;
                config = barsHost.getPrelaunchBars(window);
            } else {
                int sdk = barsHost.sdkVersion();
                currentHost = new WeakReference<H>(active);
                lastMask = BarsUtils.stateMask(sdk, state);
                lastStateKey = BarsUtils.stateKey(state);
                config = BarsUtils.buildConfig(sdk, state, lastMask);
            }
            // The config is applied before any listener is registered, so the window is correct
            // even when it is not attached.
            barsHost.applyBars(window, config);
            // 窗口已 attached 时才在宿主上注册 pre-draw 跟随
            if (attached) {
                reattachListener();
            }
        }

        @SuppressWarnings("unchecked")
        void setHost(H host) {
            this.lastHost = new WeakReference<H>(host);
        }

        H getHost() {
            return lastHost.get();
        }

        /**
         * Runs on every pre-draw of the host's decor, so it only compares keys and rebuilds when
         * the host's key has changed. A collected window or a dead host removes the listener, and
         * the window keeps its last bars until applyState runs again.
         */
        @Override
        public void run() {
            W window = windowRef.get();
            H host = currentHost.get();
            BarsHost<W, H> barsHost = this.cache.host;

            if (window == null || host == null || !barsHost.isActivityAlive(host)) {
                detachListener();
                return;
            }

            long currentKey = barsHost.getStateKey(host);
            // Long.MIN_VALUE means the host had no window and is skipped. The key is stored only
            // after a non-null state is read, so a failed read is retried on the next frame.
            if (currentKey != Long.MIN_VALUE && currentKey != lastStateKey) {
                BarsUtils.BarsState state = barsHost.getBarsState(host);
                if (state == null) {
                    return;
                }
                lastStateKey = currentKey;
                BarsUtils.BarsConfig config = BarsUtils.buildConfig(barsHost.sdkVersion(), state, lastMask);
                barsHost.applyBars(window, config);
            }
        }
    }

    // ====== AuthBarsHelper ======

    public static final class AuthBarsHelper {
        /**
         * 从 context 取 activity，读取状态栏和导航栏可见性状态，
         * 翻译为阿里云 UI Builder 需要的标志位，需要时隐藏底部导航栏。
         *
         * @param helper  阿里云 PhoneNumberAuthHelper 实例（隐藏导航栏用）
         * @param builder 阿里云 UI Builder 实例（设置状态栏用）
         * @param context Context（从中提取宿主 activity）
         */
        public static void hideStatusBarForAuth(final PhoneNumberAuthHelper helper, final AuthUIConfig.Builder builder, Context context) {
            // Resolves the host through the same tracked-window chain as followed windows. With no
            // Activity or no state the flags are 0, so the auth UI's status bar is set to shown
            // and navigation is left alone.
            Activity activity = findActivity(context);
            int flags = HostSystemBars.windowBarsCache.computeFlags(activity);
            HostSystemBars.applyBarState(new BarsApplier() {
                @Override
                public void setStatusBarHidden(boolean hidden) {
                    builder.setStatusBarHidden(hidden);
                }

                @Override
                public void hideNavigationBar() {
                    helper.keepAllPageHideNavigationBar();
                }
            }, flags);
        }
    }


    /**
     * Android implementation of BarsHost, with Window as the followed window and Activity as the
     * host.
     */
    static final class DefaultBarsHost implements BarsHost<Window, Activity> {

        @Override
        public int sdkVersion() {
            return Build.VERSION.SDK_INT;
        }

        @Override
        public BarsUtils.BarsConfig getPrelaunchBars(Window window) {
            Context ctx = window.getContext();
            try {
                // Used only when no live host can be resolved; it reads static manifest data
                // instead of the state of any running window.
                String gameActivity = GlobalConfig.getInstance().getLocalConfig("ug.game.activity");
                // 未配置游戏 Activity 时默认两栏都显示
                if (TextUtils.isEmpty(gameActivity)) {
                    Log.w("XSDK", "prelaunch system bars: ug.game.activity not configured. both bars shown.");
                    return BarsUtils.createConfig(false, false);
                }
                PackageManager pm = ctx.getPackageManager();
                ComponentName cn = new ComponentName(ctx.getPackageName(), gameActivity);
                // 0 means no theme resource could be found for the game activity.
                int theme = pm.getActivityInfo(cn, 0).getThemeResource();
                if (theme == 0) {
                    Log.w("XSDK", "prelaunch system bars: no theme declared for " + gameActivity + ". both bars shown.");
                    return BarsUtils.createConfig(false, false);
                }
                boolean fullscreen = isFullscreenTheme(ctx, theme);
                ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // Missing metadata or a missing key reads as false, so the navigation bar stays
                // shown unless the app sets the key.
                boolean hideNav = (bundle != null) && bundle.getBoolean("XSDK_PRELAUNCH_HIDE_NAVIGATION", false);
                return BarsUtils.createConfig(fullscreen, hideNav);
            } catch (PackageManager.NameNotFoundException e) {
                // 无法查询游戏 Activity，安全默认
                Log.w("XSDK", "prelaunch system bars: game activity not found. both bars shown.");
                return BarsUtils.createConfig(false, false);
            }
        }

        /**
         * Builds a fresh Theme from the style with force set, reads windowFullscreen with false as
         * the default, and recycles the TypedArray even if the read throws.
         */
        private static boolean isFullscreenTheme(Context ctx, int themeResId) {
            Resources.Theme theme = ctx.getResources().newTheme();
            theme.applyStyle(themeResId, true);
            TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
            try {
                return ta.getBoolean(0, false);
            } finally {
                ta.recycle();
            }
        }

        // ====== follow 路由（跟随宿主行为） ======

        @Override
        public void attachListener(Window window, AttachCallback callback) {
            // Called once per window from setEntry; the attach and detach events drive the
            // tracker's pre-draw listener on the host.
            View decor = window.getDecorView();
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    callback.onAttached();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    callback.onDetached();
                }
            });

            // 按系统栏 insets 给内容视图加内边距
            View paddingView = decor.findViewById(android.R.id.content);
            if (paddingView != null) {
                applyInsetPadding(paddingView);
            }

            // decor 已 attached 时不会再收到 attach 回调，直接补发一次
            if (decor.isAttachedToWindow()) {
                callback.onAttached();
            }
        }

        @Override
        public long getStateKey(Activity host) {
            // Packs the window flags, the combined system UI visibility and, on API 30+, the bars
            // behavior (-1 when not available) into one long; run compares this value on every
            // frame. peekDecorView is used so a read never creates a decor.
            Window w = getWindow(host);
            if (w == null) {
                return Long.MIN_VALUE;
            }
            View decorView = w.peekDecorView();
            int visibilityFlags = (decorView == null) ? 0 : decorView.getWindowSystemUiVisibility() | decorView.getSystemUiVisibility();
            int behavior = (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? getSystemBarsBehavior(decorView) : -1;
            return BarsUtils.encodeState(w.getAttributes().flags, visibilityFlags, behavior);
        }

        @Override
        public void removePreDraw(Object listener) {
            if (!(listener instanceof PreDrawHolder)) {
                return;
            }
            PreDrawHolder holder = (PreDrawHolder) listener;
            ViewTreeObserver observer = holder.view.getViewTreeObserver();
            // Removing from an observer that is no longer alive throws, and a dead observer holds
            // no listener to remove.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(holder.preDrawListener);
            }
        }

        // ====== WindowBarsTracker 驱动方法 ======

        @Override
        public Window getWindow(Activity host) {
            if (host == null) {
                return null;
            }
            return host.getWindow();
        }

        @Override
        public boolean isActivityAlive(Activity host) {
            if (host == null) {
                return false;
            }
            return !host.isDestroyed();
        }


        @Override
        public Object addPreDraw(Activity host, Runnable runnable) {
            Window hostWindow = getWindow(host);
            // peekDecorView does not create a decor; if none exists yet, null is returned and the
            // tracker follows no frames until applyState runs again.
            View v = (hostWindow == null) ? null : hostWindow.peekDecorView();
            if (v == null) {
                return null;
            }
            ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    runnable.run();
                    // Returning true lets the host frame draw as normal.
                    return true;
                }
            };
            v.getViewTreeObserver().addOnPreDrawListener(listener);
            return new PreDrawHolder(v, listener);
        }

        @Override
        public void applyBars(Window window, BarsUtils.BarsConfig config) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // FLAG_FULLSCREEN is cleared first, so on API 30+ bar visibility comes only from
                // the controller calls below.
                window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowInsetsController controller = window.getInsetsController();
                if (controller == null) {
                    return;
                }
                // 先设 behavior，再隐藏/显示对应的栏
                controller.setSystemBarsBehavior(config.behavior);
                int hideMask = toBarTypes(config.barTypes);
                // Bits outside 0x3 are dropped. For example, barTypes 1 hides the status bars and
                // shows ~1 & 3 = 2, the navigation bars; barTypes 3 hides both and shows nothing.
                int showMask = toBarTypes(~config.barTypes & 0x3);
                if (hideMask != 0) {
                    controller.hide(hideMask);
                }
                if (showMask != 0) {
                    controller.show(showMask);
                }
            } else {
                // Only the FLAG_FULLSCREEN bit of config.flags is written and other window flags
                // are kept, while setSystemUiVisibility replaces the decor's whole visibility
                // value.
                window.setFlags(config.flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(config.visibility);
            }
        }

        private static int toBarTypes(int barsMask) {
            int types = 0;
            if ((barsMask & 1) != 0) {
                types |= WindowInsets.Type.statusBars();
            }
            if ((barsMask & 2) != 0) {
                types |= WindowInsets.Type.navigationBars();
            }
            return types;
        }

        @Override
        public BarsUtils.BarsState getBarsState(Activity host) {
            Window w = getWindow(host);
            if (w == null) {
                return null;
            }
            int windowFlags = w.getAttributes().flags;
            View decorView = w.peekDecorView();
            int visibilityFlags = (decorView == null) ? 0 : decorView.getWindowSystemUiVisibility() | decorView.getSystemUiVisibility();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decorView != null) {
                int behavior = getSystemBarsBehavior(decorView);
                WindowInsets insets = decorView.getRootWindowInsets();
                // root insets 尚未计算
                if (insets == null) {
                    // Before root insets exist, presence and visibility are all reported as false,
                    // while the flags and behavior are still passed on.
                    return new BarsUtils.BarsState(windowFlags, visibilityFlags, false, false, false, false, false, behavior);
                }

                // 忽略可见性的 insets 表示该栏是否存在，isVisible 表示当前是否显示
                int statusType = WindowInsets.Type.statusBars();
                int navType = WindowInsets.Type.navigationBars();
                // For example, a status bar hidden by the host has non-empty insets when
                // visibility is ignored but isVisible is false, giving statusPresent true
                // and statusVisible false.
                boolean statusPresent = !Insets.NONE.equals(insets.getInsetsIgnoringVisibility(statusType));
                boolean statusVisible = insets.isVisible(statusType);
                boolean navPresent = !Insets.NONE.equals(insets.getInsetsIgnoringVisibility(navType));
                boolean navVisible = insets.isVisible(navType);

                return new BarsUtils.BarsState(windowFlags, visibilityFlags, true, statusPresent, statusVisible, navPresent, navVisible, behavior);
            }
            // Below API 30, or when there is no decor yet, the state is built from the flags
            // alone.
            return BarsUtils.BarsState.fromFlags(windowFlags, visibilityFlags);
        }

        // 按系统栏 insets 在原有内边距上追加 padding
        @SuppressWarnings("deprecation")
        private static void applyInsetPadding(View contentView) {
            // The base padding is captured once, so each insets pass adds to the original values
            // and never stacks up. For example, a base top of 8 with a 24 status inset gives 32 on
            // every pass, not 56 on the second.
            final int baseLeft = contentView.getPaddingLeft();
            final int baseTop = contentView.getPaddingTop();
            final int baseRight = contentView.getPaddingRight();
            final int baseBottom = contentView.getPaddingBottom();
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                        v.setPadding(baseLeft + bars.left, baseTop + bars.top, baseRight + bars.right, baseBottom + bars.bottom);
                    } else {
                        // 旧版，兼容
                        v.setPadding(baseLeft + insets.getSystemWindowInsetLeft(), baseTop + insets.getSystemWindowInsetTop(), baseRight + insets.getSystemWindowInsetRight(), baseBottom + insets.getSystemWindowInsetBottom());
                    }
                    // Insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
        }

        private static int getSystemBarsBehavior(View decorView) {
            WindowInsetsController controller = decorView.getWindowInsetsController();
            // -1 stands for "no controller"; getStateKey uses the same value below API 30.
            return controller == null ? -1 : controller.getSystemBarsBehavior();
        }
    }

    public static void keepScreenOn(Window window) {
        if (window == null) {
            return;
        }
        // Only adds the flag; nothing in this class clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lets the window lay out into the short-edge display cutout (API 28+).
     */
    public static void layoutInShortEdgeCutout(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The changed params take effect only once they are set back on the window; below API
            // 28 the method makes no change.
            window.setAttributes(params);
        }
    }

    /**
     * 抽象层：通过薄接口控制 WindowBarsTracker 的 low-level API。
     */
    interface BarsHost<W, H> {

        BarsUtils.BarsConfig getPrelaunchBars(W window);

        int sdkVersion();

        void removePreDraw(Object preDrawListener);

        boolean isActivityAlive(H host);

        W getWindow(H host);

        /**
         * Returns Long.MIN_VALUE when no key can be read; run ignores that value.
         */
        long getStateKey(H host);

        void applyBars(W window, BarsUtils.BarsConfig config);

        void attachListener(W window, AttachCallback callback);

        BarsUtils.BarsState getBarsState(H host);

        /**
         * May return null when nothing was registered; the result is only ever passed back to
         * removePreDraw.
         */
        Object addPreDraw(H host, Runnable onPreDraw);
    }

    /**
     * 利用监听 onAttached 初始化正确的状态
     */
    interface AttachCallback {
        /**
         * Can be called directly from attachListener when the window is already attached, as well
         * as from the platform's attach event.
         */
        void onAttached();

        void onDetached();
    }

    /**
     * 统一管理状态栏和导航栏
     */
    interface BarsApplier {
        void setStatusBarHidden(boolean hidden);

        void hideNavigationBar();
    }


}
