/*
 * EditText used by the SDK's form layouts, inflated from XML by its full class name. It adds no
 * behaviour of its own.
 */
package com.game.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ExtendEditText extends EditText {

    public ExtendEditText(Context context) {
        super(context);
    }

    public ExtendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
