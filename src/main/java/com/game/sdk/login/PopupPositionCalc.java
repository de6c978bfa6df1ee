/*
 * Computes where a popup goes next to a floating button, in container-local coordinates, using
 * plain arithmetic. computeTopPosition places it a fixed distance in from the right edge and below
 * the button. computeBubblePosition, also reached through computePosition, snaps to the left or
 * right edge depending on which half of the container the anchor falls in, and gets Y from clamp.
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
     * 置顶弹窗定位：X 贴容器右侧（减去按钮宽与半个弹窗尺寸），Y 为按钮 Y 加半个弹窗尺寸再下移 80。
     */
    public static Position computeTopPosition(float containerW, float containerH,
                                              float btnX, float btnY, float btnW, float btnH,
                                              float popH) {
        // Half the popup height is the margin on both axes. Example: containerW 1080, btnW 100,
        // popH 200, btnY 300 gives x = 880 and y = 500.
        float spaceH = popH / 2;
        float x = containerW - btnW - spaceH;
        float y = btnY + spaceH + 80;
        return new Position(x, y);
    }

    /**
     * 同 {@link #computeBubblePosition}。
     */
    public static Position computePosition(float containerW, float containerH,
                                           float btnX, float btnY, float btnW, float btnH,
                                           float popW, float anchorX, float maxY) {
        return computeBubblePosition(containerW, containerH, btnX, btnY, btnW, btnH, popW, anchorX, maxY);
    }

    /**
     * 按落点所在半边贴边：anchorX 在容器左半则贴左，否则贴右；Y 夹在可用范围内。
     */
    public static Position computeBubblePosition(float containerW, float containerH,
                                                 float btnX, float btnY, float btnW, float btnH,
                                                 float popW, float anchorX, float maxY) {
        float x;
        float midX = containerW / 2;
        float halfW = popW / 2;
        // Example: containerW 1000 gives midX 500; anchorX 200 is on the left, so x = btnX + popW
        // / 2, while anchorX 500 or more uses the right-edge formula.
        if (anchorX < midX) {
            x = btnX + halfW;
        } else {
            x = containerW - btnW - halfW;
        }
        float y = clamp(containerH, btnY, btnH, halfW, maxY);
        return new Position(x, y);
    }

    /**
     * Y = max(btnY + half, min(maxY, totalH - btnH - half))。
     */
    private static float clamp(float totalH, float btnY, float btnH, float half, float maxY) {
        // The lower bound wins when the two bounds cross. Example: totalH 1000, btnH 100, half
        // 150, maxY 900 gives an upper value of min(900, 750) = 750; with btnY 200, max(350, 750)
        // = 750.
        return Math.max(btnY + half, Math.min(maxY, totalH - btnH - half));
    }
}
