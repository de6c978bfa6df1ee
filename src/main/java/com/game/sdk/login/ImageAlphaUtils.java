/*
 * Sets an image view's drawable alpha (0 to 255), returning false when the view is null.
 */
package com.game.sdk.login;

import android.widget.ImageView;

public class ImageAlphaUtils {

    public static boolean setAlpha(ImageView imageView, int alpha) {
        if (imageView == null) return false;
        imageView.setImageAlpha(alpha);
        return true;
    }
}
