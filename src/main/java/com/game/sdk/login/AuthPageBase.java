/*
 * Base class for the one-click phone-number auth page. It holds the activity, the auth helper and
 * the full-screen flag for a subclass that builds the AuthUIConfig. updateSizeForOrientation works
 * out the page's width and height in dp from the screen size and the requested or current
 * orientation.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.Surface;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

public abstract class AuthPageBase {
	public Activity activity;
	public PhoneNumberAuthHelper authHelper;
	protected boolean fullScreen;
	public int width;
	public int height;
	public Context appContext;

	
	public AuthPageBase(Activity activity, boolean fullScreen, PhoneNumberAuthHelper authHelper) {
		this.activity = activity;
		this.fullScreen = fullScreen;
		this.appContext = activity.getApplicationContext();
		this.authHelper = authHelper;
	}
	
	public abstract AuthUIConfig.Builder buildUiConfig();
	
	/**
	 * Always returns a OneLoginUiConfig, whatever the arguments.
	 */
	public static AuthPageBase create(Activity activity, boolean fullScreen, PhoneNumberAuthHelper authHelper) {
		return new OneLoginUiConfig(activity, fullScreen, authHelper);
	}
	/**
	 * With an unrecognised orientation and rotation, width and height keep their previous values,
	 * which start at 0.
	 */
	protected void updateSizeForOrientation(int orientation) {
		int screenHeight = DisplayUtils.pxToDp(appContext, DisplayUtils.getScreenHeight(appContext));
		int screenWidth = DisplayUtils.pxToDp(appContext, DisplayUtils.getScreenWidth(appContext));
		
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		int rotation = defaultDisplay.getRotation();
		// SCREEN_ORIENTATION_BEHIND is first replaced with the activity's own requested
		// orientation, and then mapped like any other value.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
			orientation = activity.getRequestedOrientation();
		}
		 // Landscape requests are forced to ROTATION_90 and portrait requests to ROTATION_180. Any
		 // other value keeps the display's current rotation.
		 switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				rotation = Surface.ROTATION_90;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                rotation = Surface.ROTATION_180;
                break;
            default:
                break;
        }
		
		// Worked example: if screenWidth is 360 and screenHeight is 800, a landscape request gives
		// width 800 and height 360, and a portrait request gives width 360 and height 800.
		switch(rotation){
                /**
                 * 竖屏：保持原始宽高
                 */
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    width = screenWidth;
                    height = screenHeight;
                    break;
                    /**
                     * 横屏：交换宽高
                     */
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    width = screenHeight;
                    height = screenWidth;
                    break;
                default:
                    break;
            }
	}
}
