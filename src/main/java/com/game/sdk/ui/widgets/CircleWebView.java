/*
 * WebView used by the user center. It is created in code around a MutableContextWrapper, and the
 * XML constructors allow it in layouts as well. It adds no behaviour of its own.
 */
package com.game.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CircleWebView extends WebView {

    public CircleWebView(Context context) {
        super(context);
    }

    public CircleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
