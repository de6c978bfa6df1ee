package com.game.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UInitParams;
import com.game.sdk.login.ProtocolDialog;
import com.game.sdk.login.UserCenterDrawer;
import com.xxx.sdk.privacy.agreement.PrivacyDetailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the screens that no job test reaches through its own classes and checks that each one
 * inflated: a missing layout, id or style makes the screen throw or leaves its key view out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Turns the SDK's logging on, so that each name ResourceUtils cannot find is logged. */
    @Before
    public void logMissingNames() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("xlog.enable", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        Log.init(app);
    }

    @After
    public void noNameMissing() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XSDK")) {
            assertFalse(item.msg, item.msg.startsWith("resource not found"));
        }
    }

    /** Returns the view with the id in the dialog shown last. */
    private static View latest(int id) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        assertNotNull(view);
        return view;
    }

    @Test
    public void screensNoJobReachesOpen() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The login page's agreement link, the launcher's agreement detail, the landscape drawer.
        ProtocolDialog.show(activity, "protocol", "http://127.0.0.1:18080/agreement");
        assertNotNull(latest(R.id.ug_webview));
        PrivacyDetailDialog.show(activity, "privacy", "http://127.0.0.1:18080/privacy", "portrait");
        assertNotNull(latest(R.id.xg_protocol_detail_title));
        GlobalConfig config = GlobalConfig.getInstance();
        config.applyInitParams(new UInitParams(config.getAppId(), config.getAppKey(), UInitParams.ORIENTATION_LANDSCAPE));
        new UserCenterDrawer(activity).show();
        assertNotNull(latest(R.id.ug_drawer_root));
    }
}
