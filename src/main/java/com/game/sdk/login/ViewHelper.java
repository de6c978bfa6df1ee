/*
 * Stateless helpers. One chooses hiding the keyboard over closing when the keyboard is shown, and
 * the others test touch and height geometry.
 */
package com.game.sdk.login;

public final class ViewHelper {

    public static Action chooseAction(boolean keyboardShown) {
        return keyboardShown ? Action.HIDE_KEYBOARD : Action.CLOSE;
    }

    public static boolean isOutside(float x, float y, int width, int height, int touchSlop) {
        return x < -touchSlop || y < -touchSlop
                || x > width + touchSlop || y > height + touchSlop;
    }

    public static boolean isLargelyCovered(int decorHeight, int visibleHeight) {
        // For example, a decor height of 1200 and a visible height of 700 give 500, which exceeds
        // 400, so the result is true; a decor height of zero is always false.
        return decorHeight > 0
                && decorHeight - visibleHeight > decorHeight * (1f / 3f);
    }

    public enum Action {
        HIDE_KEYBOARD,
        CLOSE
    }
}
