/*
 * Callbacks that mirror the Activity lifecycle and forwarding hooks, such as results, permissions,
 * new intents, configuration changes and the back key. Each one receives the activity, so a single
 * implementation can serve several activities.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public interface ActivityLifecycleHandler
{
    void onCreate(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    /**
     * Receives the activity being attached together with the base context it is given.
     */
    void attachBaseContext(Activity activity, Context newBase);

    void onNewIntent(Activity activity, Intent intent);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onBackPressed(Activity activity);
}
