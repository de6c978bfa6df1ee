/*
 * Clickable text span that forwards taps to an optional listener and draws without an underline.
 */
package com.game.sdk.login;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableLinkSpan extends ClickableSpan {

    private final View.OnClickListener listener;

    public ClickableLinkSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link styling first, so only the underline is removed
        // afterwards.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
