/*
 * Looks up the SDK's resources by name, so SDK code works without a generated R class once the
 * resources are merged into the game's package. Every name has the form "R.<type>.<name>", for
 * example "R.string.ug_pay_success", and is resolved through Resources.getIdentifier in the
 * context's package; a name that is not found gives id 0 and an error log. The same names find
 * views, strings, drawables and colors. The toast helpers take either such a string name or plain
 * text. The thread helpers post to one main-looper Handler.
 */
package com.game.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Toast;

import com.game.sdk.common.log.Log;

import java.util.Locale;

public class ResourceUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns 0 for a null context, a name not of the form "R.<type>.<name>" or a resource that
     * does not exist. PayManager.pay passes its activity here even when it is null.
     */
    public static int getResourceID(Context context, String resName) {
        String[] parts = resName.split("\\.");
        int id = 0;
        if (context != null && parts.length == 3 && "R".equals(parts[0])) {
            id = context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
        }
        if (id == 0) {
            Log.e("XSDK", "resource not found:" + resName);
        }
        return id;
    }

    /**
     * A missing string resource gives an empty string.
     */
    public static String getString(Context context, String resName) {
        int id = getResourceID(context, resName);
        if (id == 0) {
            return "";
        }
        return context.getString(id);
    }

    public static Drawable getDrawable(Context context, String resName) {
        return context.getDrawable(getResourceID(context, resName));
    }

    public static int getColor(Context context, String resName) {
        return context.getResources().getColor(getResourceID(context, resName));
    }

    public static View findView(View root, String resName) {
        return root.findViewById(getResourceID(root.getContext(), resName));
    }

    public static View findView(Activity activity, String resName) {
        return activity.findViewById(getResourceID(activity, resName));
    }

    public static View findViewByName(View root, String resName) {
        return findView(root, resName);
    }

    public static View findViewByName(Activity activity, String resName) {
        return findView(activity, resName);
    }

    public static View getViewByParent(View parent, String resName) {
        return findView(parent, resName);
    }

    /**
     * Generic, so the result can be assigned to the view's own type without a cast.
     */
    public static <T extends View> T getViewByWindow(Window window, String resName) {
        return window.findViewById(getResourceID(window.getContext(), resName));
    }

    public static void removeSelfFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * A message starting with "R.string." is looked up as a string name; anything else, including
     * null, is shown as it is.
     */
    private static String resolveText(Context context, String msgOrRes) {
        if (msgOrRes != null && msgOrRes.startsWith("R.string.")) {
            return getString(context, msgOrRes);
        }
        return msgOrRes;
    }

    /**
     * Without a context nothing can be shown; the call is only logged.
     */
    public static void showToast(Context context, String msgOrRes) {
        if (context == null) {
            Log.w("XSDK", "toast skipped. context is null. msg:" + msgOrRes);
            return;
        }
        Toast.makeText(context, resolveText(context, msgOrRes), Toast.LENGTH_SHORT).show();
    }

    public static void showTip(Context context, String msgOrRes) {
        showToast(context, msgOrRes);
    }

    public static void showTipByResName(Context context, String resName) {
        showToast(context, resName);
    }

    public static void showMessage(Context context, String msgOrRes) {
        showToast(context, msgOrRes);
    }

    /**
     * Runs the task at once when already on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Always posts, so the task runs after the current main-thread work even when called there.
     */
    public static void runLater(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * The default locale as a language tag, for example "zh-CN".
     */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
