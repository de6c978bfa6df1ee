package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest;
import com.game.sdk.ServerTest;
import com.game.sdk.app.GlobalConfig;
import com.game.sdk.ui.activities.ProtocolWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The agreement page the one-tap login page opens from its agreement links: an intent with the
 * action com.game.sdk.protocol.WEB in this app (OneLoginUiConfig) and the link's url and name.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolWebActivityTest extends ServerTest {

    @Test
    public void agreementLinkOpensProtocolPage() throws Exception {
        // Restored by the system into a process where the SDK was never initialized, it closes.
        assertTrue(Robolectric.buildActivity(ProtocolWebActivity.class).create(new Bundle()).get().isFinishing());

        Activity game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
        game.startActivity(link(game, GlobalConfig.getInstance().getUserProtocolUrl()));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ProtocolWebActivity.class.getName(),
                game.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        ProtocolWebActivity page = Robolectric.buildActivity(ProtocolWebActivity.class, started).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.ug_protocol_title)).getText().toString());
        WebView web = page.findViewById(R.id.ug_webview);
        assertEquals(server.url() + "/agreement/10001/user", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.ug_btn_close).performClick();
        assertTrue(page.isFinishing());

        // A link without a url shows the load failure panel with its retry.
        page = Robolectric.buildActivity(ProtocolWebActivity.class, link(game, "")).setup().get();
        assertTrue(page.findViewById(R.id.ug_web_load_failure_retry).isShown());
    }

    private static Intent link(Activity game, String url) {
        return new Intent("com.game.sdk.protocol.WEB").setPackage(game.getPackageName())
                .putExtra("url", url).putExtra("name", "用户协议");
    }
}
