/*
 * Implements every ActivityLifecycleHandler callback as an empty method. A listener can extend it
 * and override only the events it needs, as QQBindPlugin does with onActivityResult. Any event a
 * subclass does not override still arrives from ActivityLifecycleManager and is ignored.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Not abstract, so an instance with no overrides is valid and does nothing for every dispatched
 * event.
 */
public class ActivityLifecycleAdapter implements ActivityLifecycleHandler {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {

    }

    @Override
    public void attachBaseContext(Activity activity, Context newBase) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onBackPressed(Activity activity) {

    }
}
