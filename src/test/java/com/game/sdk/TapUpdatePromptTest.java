/*
 * With an optional 2.0.0 version on the stub server and the local update type set to tap, init
 * shows an update prompt. Pressing OK leads to a second dialog offering a retry. The original
 * prompt keeps a visible cancel button, which closes it.
 */
package com.game.sdk;

import static com.game.sdk.SdkInitTest.init;
import static com.game.sdk.SdkInitTest.startGame;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ug.version.update.type=tap: an optional update goes through TapTap, whose cancel offers a retry; the player may skip it. */
@RunWith(RobolectricTestRunner.class)
public class TapUpdatePromptTest extends ServerTest {

    @Test
    public void optionalTapUpdateOffersRetryAfterCancel() throws Exception {
        server.setVersion(100, "2.0.0", "", false, "修复若干问题");
        // Put into the local configs before init, because the prompt appears as part of the init
        // that follows.
        GlobalConfig.getInstance().getLocalConfigs().put("ug.version.update.type", "tap");
        assertEquals("success", init(startGame().get()));

        final Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本2.0.0，是否更新？",
                ((TextView) prompt.findViewById(R.id.ug_update_content)).getText().toString());
        prompt.findViewById(R.id.ug_update_ok).performClick();
        // The retry dialog comes later, so waiting until the latest dialog is no longer the prompt
        // keeps the next lookup from reading the prompt's own views.
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt);
        TextView retry = ShadowDialog.getLatestDialog().findViewById(R.id.ug_confirm_content);
        assertEquals("更新已取消，是否重新更新？", retry.getText().toString());

        // The prompt is still there beneath the retry dialog, so its cancel can still be pressed
        // to skip the optional update.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.ug_update_cancel).getVisibility());
        prompt.findViewById(R.id.ug_update_cancel).performClick();
        assertFalse(prompt.isShowing());
    }
}
