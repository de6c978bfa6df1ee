/*
 * Sets a type-1 notice on the stub server, inits, and waits for the notice dialog. It then checks
 * the posType the SDK sent, the dialog's title, that the HTML body reached the dialog's WebView,
 * and that the close button dismisses it.
 */
package com.game.sdk;

import static com.game.sdk.SdkInitTest.init;
import static com.game.sdk.SdkInitTest.startGame;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** After init the SDK asks /user/message for the init notice (posType 1) and shows it in a NoticeDialog. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends ServerTest {

    @Test
    public void initNoticeShowsAndCloses() throws Exception {
        server.setNotice(1, "开服公告", "<p>今晚 20:00 新服开启</p>");
        assertEquals("success", init(startGame().get()));
        // The notice may still be on its way when init reports success, so the loop waits until
        // the latest dialog is one that holds the notice title.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ug_notice_title) != null);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("1", server.received("/user/message").get(0).get("posType"));
        assertEquals("开服公告", ((TextView) notice.findViewById(R.id.ug_notice_title)).getText().toString());
        WebView content = notice.findViewById(R.id.ug_webview);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so this reads
        // the HTML handed to the view rather than anything rendered.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>今晚 20:00 新服开启</p>"));
        notice.findViewById(R.id.ug_btn_close).performClick();
        assertFalse(notice.isShowing());
    }
}
