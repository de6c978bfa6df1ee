/*
 * Pure helpers behind HostSystemBars: BarsState is a snapshot of a host window's bars, BarsConfig
 * is what gets applied to a following window. buildConfig turns a state into a config, from the
 * root insets when they are known (API 30+) and from the window and system UI flags otherwise.
 * encodeState packs the raw values into the key that the pre-draw check compares every frame, and
 * stateKey gives the same key for a state read from the same host.
 */
package com.game.sdk.ui.utils;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;

final class BarsUtils {

    /**
     * WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
     */
    private static final int BEHAVIOR_TRANSIENT_BY_SWIPE = 2;
    /**
     * WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
     */
    private static final int BEHAVIOR_BY_SWIPE = 1;

    private BarsUtils() {
    }

    /**
     * Host bars as read from its window. Without insets (below API 30, or before the root insets
     * are computed) only the two flag words count; behavior is -1 when no controller exists.
     */
    static final class BarsState {
        final int windowFlags;
        final int visibilityFlags;
        final boolean insetsKnown;
        final boolean statusPresent;
        final boolean statusVisible;
        final boolean navPresent;
        final boolean navVisible;
        final int behavior;

        BarsState(int windowFlags, int visibilityFlags, boolean insetsKnown, boolean statusPresent,
                  boolean statusVisible, boolean navPresent, boolean navVisible, int behavior) {
            this.windowFlags = windowFlags;
            this.visibilityFlags = visibilityFlags;
            this.insetsKnown = insetsKnown;
            this.statusPresent = statusPresent;
            this.statusVisible = statusVisible;
            this.navPresent = navPresent;
            this.navVisible = navVisible;
            this.behavior = behavior;
        }

        static BarsState fromFlags(int windowFlags, int visibilityFlags) {
            return new BarsState(windowFlags, visibilityFlags, false, false, false, false, false, -1);
        }
    }

    /**
     * barTypes: bit 1 hides the status bar, bit 2 the navigation bar. behavior is used with the
     * WindowInsetsController on API 30+; flags (FLAG_FULLSCREEN or 0) and visibility (system UI
     * flags) are used below API 30.
     */
    static final class BarsConfig {
        final int barTypes;
        final int behavior;
        final int flags;
        final int visibility;

        BarsConfig(int barTypes, int behavior, int flags, int visibility) {
            this.barTypes = barTypes;
            this.behavior = behavior;
            this.flags = flags;
            this.visibility = visibility;
        }
    }

    /**
     * The bars the state can speak for: with insets, only the bars that exist on the host; from
     * flags alone, both.
     */
    static int stateMask(int sdk, BarsState s) {
        if (sdk >= Build.VERSION_CODES.R && s.insetsKnown) {
            return (s.statusPresent ? 1 : 0) | (s.navPresent ? 2 : 0);
        }
        return 3;
    }

    /**
     * With insets a bar is hidden when it exists but is not visible. From flags the status bar is
     * hidden by FLAG_FULLSCREEN or SYSTEM_UI_FLAG_FULLSCREEN and the navigation bar by
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION. Bars outside mask are never hidden.
     */
    @SuppressWarnings("deprecation")
    static BarsConfig buildConfig(int sdk, BarsState s, int mask) {
        boolean statusHidden;
        boolean navHidden;
        if (sdk >= Build.VERSION_CODES.R && s.insetsKnown) {
            statusHidden = s.statusPresent && !s.statusVisible;
            navHidden = s.navPresent && !s.navVisible;
        } else {
            statusHidden = (s.windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                    || (s.visibilityFlags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            navHidden = (s.visibilityFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        statusHidden = statusHidden && (mask & 1) != 0;
        navHidden = navHidden && (mask & 2) != 0;

        int behavior = s.behavior;
        if (behavior < 0) {
            // No controller: the host's immersive flag tells how hidden bars come back.
            behavior = (s.visibilityFlags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0
                    && (s.visibilityFlags & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0
                    ? BEHAVIOR_BY_SWIPE : BEHAVIOR_TRANSIENT_BY_SWIPE;
        }
        return makeConfig(statusHidden, navHidden, behavior);
    }

    /**
     * Config from fixed choices, used when no host state can be read.
     */
    static BarsConfig createConfig(boolean hideStatus, boolean hideNav) {
        return makeConfig(hideStatus, hideNav, BEHAVIOR_TRANSIENT_BY_SWIPE);
    }

    @SuppressWarnings("deprecation")
    private static BarsConfig makeConfig(boolean statusHidden, boolean navHidden, int behavior) {
        int barTypes = (statusHidden ? 1 : 0) | (navHidden ? 2 : 0);
        int flags = statusHidden ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        int visibility = 0;
        if (statusHidden) {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (navHidden) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (barTypes != 0) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | (behavior == BEHAVIOR_BY_SWIPE ? View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        return new BarsConfig(barTypes, behavior, flags, visibility);
    }

    /**
     * Same key as encodeState for the values the state was read from.
     */
    static long stateKey(BarsState s) {
        return encodeState(s.windowFlags, s.visibilityFlags, s.behavior);
    }

    /**
     * Packs window flags (top bit dropped), the low 28 bits of the visibility and behavior + 1 (4
     * bits) into one long. Dropping the top flag bit keeps the key from ever being Long.MIN_VALUE,
     * which callers use for "no key".
     */
    static long encodeState(int windowFlags, int visibilityFlags, int behavior) {
        return ((long) (windowFlags & 0x7fffffff) << 32)
                | ((long) (visibilityFlags & 0x0fffffff) << 4)
                | ((behavior + 1) & 0xf);
    }
}
