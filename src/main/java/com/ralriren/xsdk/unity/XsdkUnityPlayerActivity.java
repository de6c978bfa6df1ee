/*
 * Unity host activity that forwards each lifecycle, intent, result, permission, configuration and
 * back-press callback to the XPlatform singleton, passing itself as the activity. That way the SDK
 * sees the same activity state as Unity. Most overrides call super first and then the SDK;
 * onDestroy and onBackPressed reverse that order. attachBaseContext forwards the new base context
 * after super has attached it.
 */
package com.ralriren.xsdk.unity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.game.sdk.XPlatform;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity 宿主 Activity 基类。
 */
public class XsdkUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XPlatform.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        XPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XPlatform.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XPlatform.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XPlatform.getInstance().onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        XPlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is notified before super.onDestroy, so it still sees the activity before the
        // Unity player is torn down.
        XPlatform.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XPlatform.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XPlatform.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The SDK sees the press first, but super always runs afterwards, so the SDK cannot
        // consume the back press through this override.
        XPlatform.getInstance().onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        XPlatform.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Android calls attachBaseContext before onCreate, so the SDK receives the base context
        // before its own onCreate hook.
        super.attachBaseContext(newBase);
        XPlatform.getInstance().attachBaseContext(this, newBase);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XPlatform.getInstance().onRequestPermissionResult(
                this, requestCode, permissions, grantResults);
    }
}
