/*
 * Keeps one draggable floating icon in the host Activity's window through WindowManager, snaps it
 * to an edge after a drag, and keeps it inside the visible area when the window changes size.
 * show() tears down any earlier view and calls createFloatView, which inflates the icon, wires the
 * touch handler, adds it under the host window's token and places it with restorePosition. A
 * pre-draw listener on the decor view then calls reconstrain whenever the decor size or insets
 * change. PopupPositionCalc works on the icon's center, while layoutParams hold its top-left
 * corner, so every conversion adds or subtracts half the measured size. removeFloatView stores the
 * center in lastPosition, and the next show() restores it from there.
 */
package com.game.sdk.login;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public class FloatIcon {

    /**
     * Created lazily by getInstance() without locking, so all access is expected from one thread.
     */
    private static FloatIcon instance = null;

    private ClickCallback listener;

    /**
     * Also supplies the window token, the display density and the decor view for bounds; it is not
     * cleared on removal, so hide() can still post to its UI thread.
     */
    private Activity activity;                  // 接收活动的宿主 - 解决 token 关联问题
    private WindowManager windowManager = null;
    private RelativeLayout floatView = null;
    private ImageView iconView = null;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Set once a drag passes the movement threshold; reconstrain does nothing while it is true, so
     * a resize never fights the finger.
     */
    private boolean isMoved = false;
    /**
     * End point of the running snap animation as a top-left position in px; savePosition saves
     * this instead of the mid-animation layoutParams.
     */
    private int targetX = 0, targetY = 0;
    /**
     * While true, ACTION_MOVE is refused, so the icon cannot be dragged.
     */
    private boolean touchLocked = false;
    private ValueAnimator animator = null;

    // ── 自适应相关 ─────────────────────────────────────────

    private View decorView = null;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * Survives removeFloatView and is the first choice of restorePosition on the next show().
     */
    private PopupPositionCalc.Position lastPosition = null;      // 上次移除时保存的浮窗中心位置（px）
    /**
     * Decor size and insets last used for placement; reconstrain acts only when the new bounds
     * differ, and null means the icon has not been placed yet.
     */
    private Bounds lastBounds = null;

    // ── 生命周期 ───────────────────────────────────────────

    private FloatIcon() {

    }

    /**
     * The calculator gets one size, so a non-square icon is treated as a square of its larger
     * side.
     */
    private int getMaxSize() {
        return Math.max(getFloatWidth(), getFloatHeight());
    }

    /**
     * Every block runs on each show(), because removeFloatView nulls floatView, iconView and
     * layoutParams first.
     */
    private void createFloatView(final Activity ctx) {
        Log.d("XSDK", "createFloatView called");
        activity = ctx;
        if (floatView == null) {
            int layoutId = ResourceUtils.getResourceID(ctx.getApplicationContext(), "R.layout.ug_sdk_floating_icon_view");
            floatView = (RelativeLayout) View.inflate(ctx.getApplicationContext(), layoutId, null);
        }

        // 获取浮动窗口视图所在布局
        if (iconView == null) {
            iconView = (ImageView) ResourceUtils.getViewByParent(floatView, "R.id.ug_sdk_floating_icon");
            // The idle icon is drawn at alpha 100 of 255; a drag raises it to 255 and the end of a
            // drag or a click lowers it again.
            ImageAlphaUtils.setAlpha(iconView, 100);
            iconView.setOnTouchListener(new View.OnTouchListener() {

                // Raw screen coordinates of the previous event; each move adds only the change
                // since then.
                int lastX, lastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMoved = false;
                            // 取消正在进行的吸边动画
                            cancelAnimator();
                            lastX = (int) event.getRawX();  // 使用 raw 坐标，获得全局按下的 x,y
                            lastY = (int) event.getRawY();
                            break;

                        // Example: down at raw (100,200), then a move to (104,203) gives dx=4 and
                        // dy=3; 16+9=25 > 20 marks a drag. A step of (3,3) gives 18 and does not
                        // mark one, but the icon still shifts by it.
                        case MotionEvent.ACTION_MOVE:
                            if (touchLocked) {
                                return false;
                            }
                            ImageAlphaUtils.setAlpha(iconView, 255);
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;
                            layoutParams.x += dx;
                            layoutParams.y += dy;
                            windowManager.updateViewLayout(floatView, layoutParams);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            if (Math.abs(dx * dx) + Math.abs(dy * dy) > 20) {
                                // 位移平方和不超过20，不认为在移动
                                isMoved = true;
                            }
                            break;
                        // After a drag the icon snaps and no click fires; a plain tap reaches the
                        // listener, and the alpha is reset only when a listener is set.
                        case MotionEvent.ACTION_UP:
                            if (isMoved) {
                                onDragEnd();
                                return false;
                            }

                            // 浮动窗口被点击
                            Log.d("XSDK", "float view clicked");
                            if (listener != null) {
                                ImageAlphaUtils.setAlpha(iconView, 100);
                                listener.onIconClick();
                            }
                            break;
                        // A cancelled gesture never counts as a click; it only finishes a drag
                        // that was already under way.
                        case MotionEvent.ACTION_CANCEL:
                            ImageAlphaUtils.setAlpha(iconView, 100);
                            if (isMoved) {
                                onDragEnd();
                            }
                            break;
                        // Other actions are consumed so the gesture stays with this view.
                        default:
                            return true;
                    }
                    return true;
                }
            });
        }

        if (layoutParams == null) {
            windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            layoutParams = HostSystemBars.createFullscreenParams();
            // An application sub-window type, so it needs the host window token set below and
            // lives only as long as that window.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            // token 关联当前app的任意窗口都可以
            layoutParams.token = ctx.getWindow().getDecorView().getWindowToken();
            layoutParams.format = PixelFormat.RGBA_8888;
            // With LEFT|TOP gravity, x and y are offsets of the top-left corner, which is what all
            // the center-minus-half-size math assumes.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    
            // 首次展示：优先用 lastPosition 还原，没有则按默认位置；失败时 LayoutParams 默认 (0,0) 兜底，
            // 等 decorView 完成布局后再触发一次精确定位。
            boolean ok = restorePosition();

            floatView.setVisibility(View.VISIBLE);
            windowManager.addView(floatView, layoutParams);

            // Placement fails when the decor view has no size yet, so it is retried after the next
            // layout pass; lastBounds also stays null, so the first pre-draw places the icon too.
            if (!ok) {
                ctx.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (restorePosition() && windowManager != null && floatView != null) {
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                    }
                });
            }

            // Registered after the view is added, so later decor changes re-clamp the placed icon.
            addPreDrawListener();
        }
    }
    
    // ── 浮窗尺寸 ───────────────────────────────────────────

    private int getFloatWidth() {
        // Measures first, so the size is known before the window has laid the view out.
        measureFloatView();
        return floatView == null ? 0 : floatView.getMeasuredWidth();
    }

    private int getFloatHeight() {
        measureFloatView();
        return floatView == null ? 0 : floatView.getMeasuredHeight();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * savePosition must run first: it needs layoutParams and lastBounds, and it checks the
     * animator, so cancelling first would save the mid-animation point instead of the snap target.
     */
    private void removeFloatView() {
        savePosition();
        isMoved = false;
        cancelAnimator();
        removePreDrawListener();
        // Cleared so that after the next show() the first pre-draw counts as an initial placement.
        lastBounds = null;
        if (windowManager != null && floatView != null) {
            try {
                // A failed removal is only logged, and the fields below are cleared anyway, so the
                // next show() starts fresh.
                windowManager.removeViewImmediate(floatView);
            } catch (Exception e) {
                Log.e("XSDK", "remove float view failed.", e);
            }
        }
        floatView = null;
        iconView = null;
        layoutParams = null;
    }

    /**
     * Lowers the alpha again and hands the release point to snapToEdge.
     */
    private void onDragEnd() {
        isMoved = false;
        ImageAlphaUtils.setAlpha(iconView, 100);
        snapToEdge();
    }

    public static FloatIcon getInstance() {
        if (instance == null) {
            instance = new FloatIcon();

        }
        return instance;
    }

    /**
     * Measures only while the measured width is 0; UNSPECIFIED lets the view take its natural
     * size, and later calls reuse that result.
     */
    private void measureFloatView() {
        if (floatView != null && floatView.getMeasuredWidth() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            floatView.measure(spec, spec);
        }
    }

    // ── LayoutParams 初始定位 ──────────────────────────────

    /** 用当前 decor 尺寸（换算为 dp）计算默认位置，无 lastPosition 时使用 */
    private boolean positionAtDefault() {
        // Unlike positionAt, which passes pixels to computePosition, this path converts to dp for
        // computeTopPosition and back to px. Example: density 3 and a returned pos.x of 340dp with
        // a 150px-wide icon give x = round(1020 - 75) = 945.
        Bounds bounds = getDecorBounds();
        if (bounds == null || layoutParams == null) return false;
        float density = activity.getResources().getDisplayMetrics().density;
        PopupPositionCalc.Position pos = PopupPositionCalc.computeTopPosition(
                bounds.width / density, bounds.height / density,
                bounds.insetLeft / density, bounds.insetTop / density,
                bounds.insetRight / density, bounds.insetBottom / density,
                getMaxSize() / density);
        layoutParams.x = Math.round(pos.x * density - getFloatWidth() / 2.0f);
        layoutParams.y = Math.round(pos.y * density - getFloatHeight() / 2.0f);
        lastBounds = bounds;
        return true;
    }

    // ── ViewTreeObserver ──────────────────────────────────

    /** 在 decorView 树上挂 OnPreDrawListener，比较前后尺寸以处理 fold/分屏/横竖屏切换 */
    private void addPreDrawListener() {
        // Drops any earlier listener, so only one is ever registered.
        removePreDrawListener();
        Activity a = activity;
        if (a == null) return;
        final View decor = a.getWindow().getDecorView();
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs before every frame, but reconstrain returns early unless the bounds
                // changed; returning true lets the frame draw.
                reconstrain();
                return true;
            }
        };
        decor.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // Kept so removal uses the same tree even if the activity changes later.
        decorView = decor;
    }

    /** 首次展示/显式初始化用：lastPosition 优先，否则按默认位置 */
    private boolean restorePosition() {
        // Returns false when the decor view has no size yet or the view was removed; callers then
        // try again later.
        if (lastPosition == null) return positionAtDefault();
        Bounds bounds = getDecorBounds();
        if (bounds == null || layoutParams == null) return false;
        positionAt(bounds, lastPosition.x, lastPosition.y);
        return true;
    }

    /**
     * Decor size and per-side insets in px; isSameAs treats null as different, so a first
     * measurement always counts as a change.
     */
    private static final class Bounds {

        int width;
        int height;
        int insetLeft;
        int insetTop;
        int insetRight;
        int insetBottom;
        boolean isSameAs(Bounds other) {
            return other != null
                    && width == other.width
                    && height == other.height
                    && insetLeft == other.insetLeft
                    && insetTop == other.insetTop
                    && insetRight == other.insetRight
                    && insetBottom == other.insetBottom;
        }
    }

    private Bounds getDecorBounds() {
        Activity a = activity;
        if (a == null) return null;
        View decor = a.getWindow().getDecorView();
        // An unmeasured decor view gives null, which every caller treats as "try again later".
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return null;

        Bounds bounds = new Bounds();
        bounds.width = decor.getWidth();
        bounds.height = decor.getHeight();
        WindowInsets insets = decor.getRootWindowInsets();
        // Each side takes the larger of the system inset and the cutout safe inset; for example, a
        // top system inset of 80 and a cutout top of 110 give 110.
        if (insets != null) {
            // 系统 inset + API 28+ DisplayCutout，取较大值
            bounds.insetLeft = insets.getSystemWindowInsetLeft();
            bounds.insetTop = insets.getSystemWindowInsetTop();
            bounds.insetRight = insets.getSystemWindowInsetRight();
            bounds.insetBottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    bounds.insetLeft = Math.max(bounds.insetLeft, cutout.getSafeInsetLeft());
                    bounds.insetTop = Math.max(bounds.insetTop, cutout.getSafeInsetTop());
                    bounds.insetRight = Math.max(bounds.insetRight, cutout.getSafeInsetRight());
                    bounds.insetBottom = Math.max(bounds.insetBottom, cutout.getSafeInsetBottom());
                }
            }
        }
        return bounds;
    }

    // ── preDraw 触发的重新约束（折叠/分屏/横竖屏） ──────────

    private void reconstrain() {
        // Skips while a finger drags the icon, so a layout change mid-drag does not move it out
        // from under the touch.
        if (windowManager == null || floatView == null
                || layoutParams == null || isMoved) return;

        Bounds bounds = getDecorBounds();
        if (bounds == null) return;
        if (bounds.isSameAs(lastBounds)) return;

        cancelAnimator();
        // With no placement yet the saved or default position is used; otherwise the current
        // center is re-clamped into the new bounds, so the icon stays near where it was.
        if (lastBounds == null) {
            if (!restorePosition()) return;
        } else {
            positionAt(bounds, layoutParams.x + getFloatWidth() / 2.0f,
                                layoutParams.y + getFloatHeight() / 2.0f);
        }

        try {
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {
            Log.e("XSDK", "reconstrain float view failed.", e);
        }
    }

    /**
     * Takes a reference center in px and writes back the top-left corner, recording the bounds it
     * used.
     */
    private void positionAt(Bounds bounds, float referenceX, float referenceY) {
        PopupPositionCalc.Position pos = PopupPositionCalc.computePosition(
                bounds.width, bounds.height,
                bounds.insetLeft, bounds.insetTop, bounds.insetRight, bounds.insetBottom,
                getMaxSize(), referenceX, referenceY);
        layoutParams.x = Math.round(pos.x - getFloatWidth() / 2.0f);
        layoutParams.y = Math.round(pos.y - getFloatHeight() / 2.0f);
        lastBounds = bounds;
    }

    // ── 位置保存 / 吸边 ─────────────────────────────────────

    private void savePosition() {
        // Without lastBounds the icon was never placed, so the default (0,0) is not saved as a
        // position.
        if (layoutParams == null || lastBounds == null) return;
        boolean animating = animator != null && animator.isRunning();
        int x = animating ? targetX : layoutParams.x;
        int y = animating ? targetY : layoutParams.y;
        // 保存浮窗中心点；吸边动画进行中时取动画目标位置
        lastPosition = new PopupPositionCalc.Position(
                x + getFloatWidth() / 2.0f, y + getFloatHeight() / 2.0f);
    }

    /**
     * Finds the edge point for the current center with computeBubblePosition and animates the
     * top-left corner there over 200 ms. Example: start x 300, end x 0, fraction 0.5 gives x 150.
     */
    private void snapToEdge() {
        if (windowManager == null || floatView == null || layoutParams == null) return;

        Bounds bounds = getDecorBounds();
        if (bounds == null) return;

        float centerX = layoutParams.x + getFloatWidth() / 2.0f;
        float centerY = layoutParams.y + getFloatHeight() / 2.0f;
        PopupPositionCalc.Position pos = PopupPositionCalc.computeBubblePosition(
                bounds.width, bounds.height,
                bounds.insetLeft, bounds.insetTop, bounds.insetRight, bounds.insetBottom,
                getMaxSize(), centerX, centerY);
        int startX = layoutParams.x;
        int startY = layoutParams.y;
        final int endX = Math.round(pos.x - getFloatWidth() / 2.0f);
        final int endY = Math.round(pos.y - getFloatHeight() / 2.0f);
        targetX = endX;
        targetY = endY;
        // Recorded now so the next pre-draw sees unchanged bounds and does not re-clamp during the
        // animation.
        lastBounds = bounds;
        cancelAnimator();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops the animation if the view was removed while it ran.
                if (windowManager == null || floatView == null || layoutParams == null) {
                    animation.cancel();
                    return;
                }
                float fraction = (float) animation.getAnimatedValue();
                layoutParams.x = Math.round(startX + (endX - startX) * fraction);
                layoutParams.y = Math.round(startY + (endY - startY) * fraction);
                try {
                    windowManager.updateViewLayout(floatView, layoutParams);
                } catch (Exception e) {
                    Log.e("XSDK", "snap float view failed.", e);
                    animation.cancel();
                }
            }
        });
        animator.start();
    }

    // ── 内部实现 ───────────────────────────────────────────

    private void removePreDrawListener() {
        if (decorView != null && preDrawListener != null) {
            ViewTreeObserver vto = decorView.getViewTreeObserver();
            // A dead observer throws on removal, so the listener is removed only from a live one.
            if (vto.isAlive()) {
                vto.removeOnPreDrawListener(preDrawListener);
            }
        }
        decorView = null;
        preDrawListener = null;
    }

    public interface ClickCallback {

        void onIconClick();
    }

    /**
     * Holds one listener; a new call replaces the old one.
     */
    public void setCallback(ClickCallback listener) {
        this.listener = listener;
    }

    /**
     * Always removes first, so repeated calls never add two views and the saved center carries
     * over; failures are logged, not thrown.
     */
    public void show(Activity ctx) {
        try {
            removeFloatView();
            createFloatView(ctx);
        } catch (Exception e) {
            Log.e("XSDK","showFloatView failed.", e);
        }
    }

    /**
     * Removal is posted to the UI thread of the last activity; nothing happens if show() was never
     * called.
     */
    public void hide() {
        Log.d("XSDK", "hide float view...");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFloatView();
                }
            });
        }
    }
}
