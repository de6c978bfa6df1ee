/*
 * Checks whether two particular apps are present. The first method asks the package manager
 * whether any activity handles a VIEW intent for a fixed URI scheme. The second looks up a fixed
 * package name.
 */
package com.game.sdk.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.game.sdk.common.log.Log;

public class AppInstallChecker {
    public static boolean isAlipayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity yields null when nothing can handle the intent, so a missing handler
        // gives false.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    public static boolean isWeChatInstalled(Context context) {
        String wechatPackageName = "com.tencent.mm";
        final PackageManager packageManager = context.getPackageManager();
        try {
            // With flags 0, a missing package throws NameNotFoundException, so the catch is the
            // usual false path and the null check is a second guard.
            PackageInfo packageInfo = packageManager.getPackageInfo(wechatPackageName, 0);
            if (packageInfo == null) {
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("XSDK", "weixin not installed. package com.tencent.mm not found.");
            return false;
        }
    }
}
