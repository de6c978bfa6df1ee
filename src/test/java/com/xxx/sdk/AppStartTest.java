/*
 * Builds GamePrivacyActivity through create, start and resume under the real Application, takes
 * the dialog Robolectric saw last, checks its agreement text and buttons, and prints the screen.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.app.UGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the manifest's launcher the way Android does, with the real Application, and prints
 * what its first screen shows, with the server stand-in running in-process. The README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {

    @Test
    public void launcherShowsConsentDialog() throws Exception {
        showConsentDialog();
    }

    private void showConsentDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UGApplication);
        // Fails before any screen is built if the configured server is not the loopback address on
        // port 18080.
        assertEquals("http://127.0.0.1:18080", GlobalConfig.getInstance().getServerUrl());

        GamePrivacyActivity activity = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();

        // The last dialog shown in this test; null would mean the launcher showed no consent
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView desc = dialog.findViewById(R.id.xg_protocol_desc);
        TextView agree = dialog.findViewById(R.id.xg_protocol_ok);
        TextView exit = dialog.findViewById(R.id.xg_protocol_cancel);
        assertTrue(desc.getText().toString().contains("《用户协议》"));
        assertEquals(View.VISIBLE, agree.getVisibility());
        // Until the user answers, the launcher stays open behind the dialog.
        assertTrue(!activity.isFinishing());

        // Prints the activity name, the agreement description, then the exit and agree labels in
        // brackets.
        System.out.println("First screen: " + activity.getClass().getSimpleName() + " consent dialog");
        System.out.println("  " + desc.getText());
        System.out.println("  [" + exit.getText() + "]  [" + agree.getText() + "]");
    }
}
