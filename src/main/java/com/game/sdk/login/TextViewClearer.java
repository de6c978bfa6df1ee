/*
 * Clears bound text views. clearViews does so once, and only after a fresh creation (null bundle).
 * clearIfNeeded clears every time unless told to keep. Null views are skipped.
 */
package com.game.sdk.login;

import android.os.Bundle;
import android.widget.TextView;

public final class TextViewClearer {
    /**
     * Empty until bindViews, so clearing before binding does nothing.
     */
    private TextView[] views = new TextView[0];
    private boolean needsClear;

    public static void clearTexts(TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                view.setText("");
            }
        }
    }

    public void clearViews() {
        if (!needsClear) {
            return;
        }
        needsClear = false;
        clearTexts(views);
    }

    public void bindViews(Bundle bundle, TextView... views) {
        this.views = views;
        this.needsClear = bundle == null;
    }

    public void clearIfNeeded(boolean forceKeep) {
        if (!forceKeep) {
            clearTexts(views);
        }
    }
}
