/*
 * Computes where the floating icon's center goes, in container-local coordinates, using plain
 * arithmetic. The callers pass the container size, its four insets and the icon size.
 * computeTopPosition places it at the top right, inside the right and top insets and 80 further
 * down. computeBubblePosition, also reached through computePosition, snaps to the left or right
 * edge depending on which half of the container the given center falls in, and gets Y from clamp.
 */
package com.game.sdk.login;

/**
 * 悬浮按钮弹窗位置计算。
 * <p>
 * 纯算术判定器，不依赖 Android View。
 * 坐标均为相对容器的本地坐标（X 右、Y 下）。
 */
public final class PopupPositionCalc {

    /**
     * 弹窗最终位置（容器内本地坐标）。
     */
    public static final class Position {
        public final float x;
        public final float y;

        Position(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * 置顶弹窗定位：X 贴容器右侧（减去右侧内边距与半个图标尺寸），Y 为顶部内边距加半个图标尺寸再下移 80。
     */
    public static Position computeTopPosition(float containerW, float containerH,
                                              float insetLeft, float insetTop, float insetRight, float insetBottom,
                                              float iconSize) {
        // Half the icon size is the margin on both axes. Example: containerW 1080, insetRight 100,
        // iconSize 200, insetTop 300 gives x = 880 and y = 480.
        float halfSize = iconSize / 2;
        float x = containerW - insetRight - halfSize;
        float y = insetTop + halfSize + 80;
        return new Position(x, y);
    }

    /**
     * 同 {@link #computeBubblePosition}。
     */
    public static Position computePosition(float containerW, float containerH,
                                           float insetLeft, float insetTop, float insetRight, float insetBottom,
                                           float iconSize, float centerX, float centerY) {
        return computeBubblePosition(containerW, containerH, insetLeft, insetTop, insetRight, insetBottom, iconSize, centerX, centerY);
    }

    /**
     * 按落点所在半边贴边：centerX 在容器左半则贴左，否则贴右；centerY 夹在可用范围内。
     */
    public static Position computeBubblePosition(float containerW, float containerH,
                                                 float insetLeft, float insetTop, float insetRight, float insetBottom,
                                                 float iconSize, float centerX, float centerY) {
        float x;
        float midX = containerW / 2;
        float halfSize = iconSize / 2;
        // Example: containerW 1000 gives midX 500; centerX 200 is on the left, so x = insetLeft +
        // iconSize / 2, while centerX 500 or more uses the right-edge formula.
        if (centerX < midX) {
            x = insetLeft + halfSize;
        } else {
            x = containerW - insetRight - halfSize;
        }
        float y = clamp(containerH, insetTop, insetBottom, halfSize, centerY);
        return new Position(x, y);
    }

    /**
     * Y = max(insetTop + half, min(centerY, totalH - insetBottom - half))。
     */
    private static float clamp(float totalH, float insetTop, float insetBottom, float half, float centerY) {
        // The lower bound wins when the two bounds cross. Example: totalH 1000, insetBottom 100,
        // half 150, centerY 900 gives an upper value of min(900, 750) = 750; with insetTop 200,
        // max(350, 750) = 750.
        return Math.max(insetTop + half, Math.min(centerY, totalH - insetBottom - half));
    }
}
