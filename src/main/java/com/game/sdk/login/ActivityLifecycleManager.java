/*
 * Fans out host Activity lifecycle events to handlers registered under string keys, such as the QQ
 * login listener. The host calls the matching dispatch method from each Activity callback, and
 * every dispatch walks all current handlers with the same arguments. Handlers come and go through
 * addListener and removeListener, so a component receives events only between those calls.
 * Handlers run in no defined order, because the map is a HashMap.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleManager {

    private static ActivityLifecycleManager instance;

    /**
     * Wrapped with Collections.synchronizedMap, so single get, put and remove calls are locked.
     * The dispatch loops iterate the values view without holding that lock.
     */
    private Map<String, ActivityLifecycleHandler> listeners =
            Collections.synchronizedMap(new HashMap<>());

    private ActivityLifecycleManager() {
    }

    /**
     * Creates the single instance lazily on the first call; later calls return the same object.
     */
    public static ActivityLifecycleManager getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleManager();
        }
        return instance;
    }

    public void dispatchOnDestroy(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onDestroy(activity);
        }
    }

    /**
     * Every handler sees every result and decides for itself whether the requestCode concerns it.
     */
    public void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void dispatchOnRequestPermissionsResult(Activity activity, int requestCode,
                                                   String[] permissions, int[] grantResults) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void dispatchAttachBaseContext(Activity activity, Context newBase) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.attachBaseContext(activity, newBase);
        }
    }

    public void dispatchOnNewIntent(Activity activity, Intent intent) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onNewIntent(activity, intent);
        }
    }

    public void dispatchOnConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onConfigurationChanged(activity, newConfig);
        }
    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeListener(String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    /**
     * A null or empty key is rejected with a warning, and the handler is not stored. Registering
     * again under an existing key replaces the old handler. A component keyed by its class name is
     * therefore never dispatched to twice.
     */
    public void addListener(String key, ActivityLifecycleHandler lifecycleHandler) {
        if (TextUtils.isEmpty(key)) {
            Log.w("XSDK", "ActivityLifeCycleManager::addListener failed.key is empty.");
            return;
        }
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
        listeners.put(key, lifecycleHandler);
    }

    public void dispatchOnStop(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onStop(activity);
        }
    }

    public void dispatchOnRestart(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onRestart(activity);
        }
    }

    public void dispatchOnStart(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onStart(activity);
        }
    }

    public void dispatchOnResume(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onResume(activity);
        }
    }

    public void dispatchOnBackPressed(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onBackPressed(activity);
        }
    }

    public void dispatchOnPause(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onPause(activity);
        }
    }

    public void dispatchOnCreate(Activity activity) {
        for (ActivityLifecycleHandler handler : listeners.values()) {
            handler.onCreate(activity);
        }
    }
}
