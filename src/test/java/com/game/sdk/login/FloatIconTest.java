/*
 * Logs in silently, shows the float icon, and finds it among the views held by Robolectric's
 * window manager shadow. A drag to the right and a release, followed by 300 ms of looper time,
 * leave the icon flush with the right edge. Hiding removes its window, and showing it again
 * restores the same x and y. A tap without movement calls the listener's opened callback and shows
 * a UserCenterDrawer.
 */
package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.service.IUserCenterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The float icon shown after login in the game's window: dragged, it snaps to an edge; hidden and
 * shown again, it comes back where it was; a tap opens the user centre.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatIconTest extends ServerTest {

    /**
     * Set by the test before any helper runs, because floatViews reads the window manager through
     * this activity.
     */
    private Activity game;

    @Test
    public void iconDragsSnapsKeepsPlaceAndOpensUserCenter() throws Exception {
        server.setSwitch("g_login_type", "silent");
        // A one-element array lets the anonymous listener record the call in a value the test can
        // read.
        final boolean[] opened = new boolean[1];
        XPlatform.getInstance().setUserCenterListener(new IUserCenterListener() {
            public void onUserCenterOpened() {
                opened[0] = true;
            }

            public void onUserCenterClosed(int code) {
            }

            public void onUserCenterOpenFailed(int code, String msg) {
            }
        });
        game = LoginFlow.loggedIn();
        XPlatform.getInstance().showFloatView(game);
        View icon = icon();
        // The decor view's width is the right edge that the icon should end up against.
        int width = game.getWindow().getDecorView().getWidth();

        // Dragged towards the right, then let go: it slides to the right edge.
        touch(icon, MotionEvent.ACTION_DOWN, 50, 300);
        touch(icon, MotionEvent.ACTION_MOVE, 200, 400);
        touch(icon, MotionEvent.ACTION_MOVE, 300, 500);
        touch(icon, MotionEvent.ACTION_UP, 300, 500);
        // The icon slides to the edge over time, so 300 ms of main-looper time lets the slide
        // finish before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        WindowManager.LayoutParams snapped = params();
        // Snapped right means x plus the icon's width equals the window width; with a 1080-wide
        // window and a 150-wide icon, x would be 930.
        assertEquals(width, snapped.x + icon().getWidth());
        int x = snapped.x;
        int y = snapped.y;

        XPlatform.getInstance().hideFloatView(game);
        assertEquals(0, floatViews().size());
        XPlatform.getInstance().showFloatView(game);
        // params() looks the icon up again, so this reads the window added by the second show, not
        // the one hide removed.
        assertEquals(x, params().x);
        assertEquals(y, params().y);

        // A tap without movement opens the user centre.
        touch(icon(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon(), MotionEvent.ACTION_UP, 10, 10);
        assertTrue(opened[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserCenterDrawer);
    }

    private List<View> floatViews() {
        WindowManagerImpl wm = (WindowManagerImpl) game.getSystemService(Context.WINDOW_SERVICE);
        // Copying the shadow's list lets removeIf drop other windows without changing the list the
        // shadow keeps.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Keeps only root views that contain the float icon, so dialogs and the game's own window
        // are not counted.
        views.removeIf(v -> v.findViewById(R.id.ug_sdk_floating_icon) == null);
        return views;
    }

    private View icon() {
        List<View> views = floatViews();
        // Exactly one icon window must exist; a second one left by a show without a hide, or a
        // window left behind by hide, fails here.
        assertEquals(1, views.size());
        return views.get(0).findViewById(R.id.ug_sdk_floating_icon);
    }

    private WindowManager.LayoutParams params() {
        // The icon's root view is the one added to the window manager, so its layout params carry
        // the icon's on-screen x and y.
        return (WindowManager.LayoutParams) icon().getRootView().getLayoutParams();
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, the coordinates become the event's x and y, and
        // the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        // obtain takes events from a shared pool, so each event is recycled once dispatch returns.
        event.recycle();
    }
}
