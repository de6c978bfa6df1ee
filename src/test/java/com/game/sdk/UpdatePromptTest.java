/*
 * Sets a forced 2.0.0 version with a download url on the stub server, then inits and checks the
 * forced prompt. It checks the prompt's text, that it has no cancel button, and that OK starts an
 * ACTION_VIEW intent for the url. XPlatform also reports that url as its download url.
 */
package com.game.sdk;

import static com.game.sdk.SdkInitTest.init;
import static com.game.sdk.SdkInitTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A newer version in the init answer with forceUpdate: the prompt has no cancel and sends the player to its url. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest extends ServerTest {

    @Test
    public void forcedUpdateOpensDownloadUrl() throws Exception {
        String url = server.url() + "/download/game-2.0.0.apk";
        server.setVersion(100, "2.0.0", url, true, "修复若干问题");
        Activity game = startGame().get();
        assertEquals("success", init(game));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("发现新版本2.0.0，请更新后继续游戏",
                ((TextView) prompt.findViewById(R.id.ug_update_content)).getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.ug_update_cancel).getVisibility());
        prompt.findViewById(R.id.ug_update_ok).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the game activity's shadow.
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals(url, XPlatform.getInstance().getDownloadUrl());
        // Because the update is forced, the prompt stays showing after OK, and the player has no
        // way back into the game from it.
        assertTrue(prompt.isShowing());
    }
}
