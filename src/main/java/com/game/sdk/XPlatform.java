/*
 * Exposes the SDK's public entry points to the game through a lazily created singleton. Nearly
 * every method passes its arguments unchanged to the SdkManager singleton. The game's Activity
 * lifecycle, result, permission and configuration callbacks must therefore be relayed through here
 * for SdkManager to see them. The few read-only getters instead query the GlobalConfig singleton,
 * whose values come from local properties, a channel id and a stored remote configuration. One
 * method, active only in debuggable builds, removes the stored privacy consent flag.
 */
package com.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.URoleData;
import com.game.sdk.login.LoginMode;
import com.game.sdk.login.RemoteConfig;
import com.game.sdk.login.SdkManager;
import com.game.sdk.service.IExitHandler;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.ILogoutListener;
import com.game.sdk.service.ISubmitRoleListener;
import com.game.sdk.service.IUserCenterListener;
import com.game.sdk.service.login.ILoginListener;
import com.game.sdk.service.pay.IPayListener;

/**
 * 游戏SDK入口类（单例）
 *
 * @see #getInstance() 单例
 */
public class XPlatform {

    /**
     * Assigned only by getInstance, on its first call.
     */
    private static XPlatform instance;

    /**
     * 获取XPlatform单例
     *
     * @return XPlatform
     */
    public static XPlatform getInstance() {
        // The object keeps no state of its own, since every call reaches SdkManager.getInstance()
        // or GlobalConfig.getInstance(). It therefore makes no difference which XPlatform
        // reference a caller holds.
        if (null == instance) {
            instance = new XPlatform();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param activity       用于初始化的Activity
     * @param uInitParams    初始化参数
     * @param iInitListener    初始化监听器
     */
    public void init(Activity activity, UInitParams uInitParams, IInitListener iInitListener) {
        // Init parameters and listener go straight to SdkManager. Nothing in this class checks
        // that init ran before login, pay or the other calls.
        SdkManager.getInstance().init(activity, uInitParams, iInitListener);
    }

    public void login(Activity activity, ILoginListener listener) {
        SdkManager.getInstance().login(activity, listener);
    }

    public void loginWithSavedToken(Activity activity, ILoginListener listener) {
        // Uses the same listener path as login, but reaches SdkManager through its three-argument
        // login with LoginMode.SAVED_TOKEN instead of its plain login entry.
        SdkManager.getInstance().login(activity, listener, LoginMode.SAVED_TOKEN);
    }

    public void setLogoutListener(ILogoutListener listener) {
        SdkManager.getInstance().setLogoutListener(listener);
    }

    public void logout(Activity activity) {
        SdkManager.getInstance().logoutByUser(activity);
    }


    public void showUserCenter(Activity activity) {
        SdkManager.getInstance().showUserCenter(activity);
    }

    /**
     * 显示浮动按钮
     */
    public void showFloatView(Activity activity) {
        SdkManager.getInstance().showFloatView(activity);
    }

    /**
     * 隐藏浮动按钮
     */
    public void hideFloatView(Activity activity) {
        SdkManager.getInstance().hideFloatView(activity);
    }

    public void pay(Activity activity, UOrder order, IPayListener listener) {
        SdkManager.getInstance().pay(activity, order, listener);
    }

    public void setUserCenterListener(IUserCenterListener listener) {
        SdkManager.getInstance().setUserCenterListener(listener);
    }

    public void submit(Activity activity, URoleData roleData) {
        SdkManager.getInstance().submitRoleData(activity, roleData);
    }

    public void setSubmitRoleListener(ISubmitRoleListener listener) {
        SdkManager.getInstance().setSubmitRoleListener(listener);
    }

    public void setExitHandler(IExitHandler handler) {
        SdkManager.getInstance().setExitHandler(handler);
    }

    public void exit(Activity activity) {
        SdkManager.getInstance().exit();
    }

    /**
     * Each lifecycle forwarder has to be called from the matching callback of the game's Activity.
     * This class adds nothing, so a forward left out means SdkManager never sees that event.
     */
    public void onCreate(Activity activity) {
        SdkManager.getInstance().onCreate(activity);
    }

    public void onStart(Activity activity) {
        SdkManager.getInstance().onStart(activity);
    }

    public void onResume(Activity activity) {
        SdkManager.getInstance().onResume(activity);
    }

    public void onPause(Activity activity) {
        SdkManager.getInstance().onPause(activity);
    }

    public void onStop(Activity activity) {
        SdkManager.getInstance().onStop(activity);
    }

    public void onRestart(Activity activity) {
        SdkManager.getInstance().onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        SdkManager.getInstance().onDestroy(activity);
    }

    public void onBackPressed(Activity activity) {
        SdkManager.getInstance().onBackPressed(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        SdkManager.getInstance().onNewIntent(activity, intent);
    }

    /**
     * Request and result codes are passed through unfiltered, so SdkManager also receives results
     * for the game's own requests.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        SdkManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }


    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SdkManager.getInstance().onConfigurationChanged(activity, newConfig);
    }

    /**
     * 【调试用】清除用户的隐私协议同意状态.
     * <p>
     * 注意：本接口仅在 {@code android:debuggable} 为 {@code true} 时生效。
     *
     * @param activity 当前Activity.
     */
    public void debugClearPrivacyConsent(Activity activity) {
        // FLAG_DEBUGGABLE is set in the installed app's flags only for debuggable builds, so
        // release builds log a warning and take the early return below.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            Log.w("XSDK", "debugClearPrivacyConsent ignored. app is not debuggable.");
            return;
        }
        // Only this one key is removed from StoreUtils storage; any other stored SDK data stays in
        // place.
        StoreUtils.removeKey(activity, Constants.PRIVACY_CONSENT_KEY);
    }

    public String getSubChannel() {
        // GlobalConfig.getSubChannel reports an unset channel as 0, so a package without a channel
        // id yields "0" rather than "null".
        return String.valueOf(GlobalConfig.getInstance().getSubChannel());
    }

    public String getLocalConfig(String key) {
        // Returns null until GlobalConfig has loaded local properties, which only
        // UGApplicationWrapper.onAttachBaseContext triggers in the main process.
        return GlobalConfig.getInstance().getLocalConfig(key);
    }

    public String getDownloadUrl() {
        RemoteConfig.VersionInfo downloadInfo = GlobalConfig.getInstance().getDownloadInfo();
        // A missing remote config, missing download info and a null URL all collapse to an empty
        // string. Callers never get null but must test for emptiness.
        return (null == downloadInfo || null == downloadInfo.getUrl()) ? "" : downloadInfo.getUrl();
    }

    public void attachBaseContext(Activity activity, Context newBase) {
        SdkManager.getInstance().attachBaseContext(activity, newBase);
    }

}
