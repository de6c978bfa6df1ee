package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.AndroidKeyStoreStandIn;
import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UInitParams;
import com.game.sdk.ui.activities.fragments.LoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;
import com.xxx.sdk.GamePrivacyActivity;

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
 * The screens no other job test opens, reached as a player reaches them: the launcher's agreement
 * detail, the login page's agreement and the user centre of a landscape game. A missing layout, id
 * or style makes a screen throw or leaves its key view out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTest {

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

    /** Taps the first link in the text, as a player taps 《用户协议》. */
    private static void tapFirstLink(View text) {
        TextView view = (TextView) text;
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void agreementPagesAndLandscapeUserCentreOpen() throws Exception {
        Robolectric.buildActivity(GamePrivacyActivity.class).setup();
        tapFirstLink(latest(R.id.xg_protocol_desc));
        assertNotNull(latest(R.id.xg_protocol_detail_title));

        AndroidKeyStoreStandIn.install();
        Activity game = SdkInitTest.startGame().get();
        String[] init = SdkInitTest.startInit(game, UInitParams.ORIENTATION_LANDSCAPE);
        waitFor(() -> init[0] != null);
        assertEquals("success", init[0]);
        server.addUser("player01", "secret1", null);
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        View phonePage = LoginFlow.page(PhoneLoginFragment.class);
        tapFirstLink(phonePage.findViewById(R.id.ug_protocol_txt));
        assertNotNull(latest(R.id.ug_webview));
        ShadowDialog.getLatestDialog().dismiss();

        LoginFlow.click(phonePage, R.id.ug_password_login);
        View page = LoginFlow.page(LoginFragment.class);
        LoginFlow.type(page, R.id.ug_login_username, "player01");
        LoginFlow.type(page, R.id.ug_login_password, "secret1");
        LoginFlow.click(page, R.id.ug_login_ok);
        waitFor(login::done);
        XPlatform.getInstance().showUserCenter(game);
        assertNotNull(latest(R.id.ug_drawer_root));
    }
}
