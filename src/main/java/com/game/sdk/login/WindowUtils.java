/*
 * Helpers that read the visible window height behind a context and bound an offset value.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.game.sdk.ui.utils.HostSystemBars;

public final class WindowUtils {

    public static int clampValue(int base, int delta, int max, int min) {
        if (base < 0) {
            return max;
        }
        // Example: base 800, delta 300 and bounds 200 to 600 give 500; base 900 with delta 100
        // gives 600. If min exceeds max, min is returned.
        return Math.max(min, Math.min(max, base - delta));
    }

    public static int getVisibleHeight(Context context) {
        Activity act = HostSystemBars.findActivity(context);
        Window window = act == null ? null : act.getWindow();
        View decor = window == null ? null : window.peekDecorView();
        if (decor == null) {
            // Returns -1 when there is no activity, window or decor yet; peekDecorView does not
            // create a decor.
            return -1;
        }
        Rect rect = new Rect();
        decor.getWindowVisibleDisplayFrame(rect);
        return rect.height() > 0 ? rect.height() : -1;
    }
}
