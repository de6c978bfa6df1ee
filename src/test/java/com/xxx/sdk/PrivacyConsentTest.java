/*
 * Checks consent against the agreements the in-process server serves: a stored consent is compared
 * with a map from each agreement's URL to its current hash. When they match, the launcher goes
 * straight to the game; when the server changes an agreement, the game activity asks again; when
 * an agreement cannot be fetched, agreeing is held on the launcher until a retry succeeds.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.game.sdk.SdkInitTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.ServerTest;
import com.game.sdk.common.utils.StoreUtils;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Consent at launch: agreed once, the game starts at once later; changed agreements ask again in the game. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest extends ServerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void changedAgreementAsksAgainInGame() throws Exception {
        GamePrivacyActivity first = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        // The launcher does not finish within the click, so the test waits for it before checking
        // which activity it started.
        ShadowDialog.getLatestDialog().findViewById(R.id.xg_protocol_ok).performClick();
        waitFor(first::isFinishing);
        assertEquals("com.unity3d.player.EfzUnityPlayerActivity",
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        String agreed = StoreUtils.getString(app, AgreementHelper.KEY_CONSENT);
        assertTrue(AgreementHelper.consentMatches(agreed, hashes()));

        // Changing only the privacy text changes its hash, so the stored consent no longer
        // matches.
        server.setAgreement("privacy", "<html><body>隐私政策 第二版</body></html>");
        final Dialog before = ShadowDialog.getLatestDialog();
        GamePrivacyActivity second = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        assertTrue(second.isFinishing());
        // The latest dialog is still the one from the first run: this launcher asked nothing and
        // went straight on.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Opens the activity the launcher started, resolved by class name as Android would; the
        // new prompt comes from there.
        Robolectric.buildActivity(Class.forName(shadowOf(second).getNextStartedActivity()
                .getComponent().getClassName()).asSubclass(Activity.class)).setup().get();

        // The prompt is not shown during setup, so the test waits for a dialog other than the
        // first run's.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertFalse(AgreementHelper.consentMatches(StoreUtils.getString(app, AgreementHelper.KEY_CONSENT), hashes()));
        prompt.findViewById(R.id.xg_protocol_ok).performClick();
        assertNotEquals(agreed, StoreUtils.getString(app, AgreementHelper.KEY_CONSENT));
        assertTrue(AgreementHelper.consentMatches(StoreUtils.getString(app, AgreementHelper.KEY_CONSENT), hashes()));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void unavailableAgreementHoldsGameUntilRetry() throws Exception {
        // The user agreement is served empty, and agreeing then ends in the retry status text with
        // the button still enabled.
        server.setAgreement(AgreementHelper.TYPE_USER, "");
        GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.xg_protocol_ok).performClick();
        TextView status = dialog.findViewById(R.id.xg_protocol_status);
        waitFor(() -> "确认失败，请重试".equals(status.getText().toString()));
        assertTrue(dialog.findViewById(R.id.xg_protocol_ok).isEnabled());
        assertFalse(launcher.isFinishing());
        // No consent is saved while confirming fails, and the launcher stays open.
        assertEquals("", StoreUtils.getString(app, AgreementHelper.KEY_CONSENT));

        server.setAgreement(AgreementHelper.TYPE_USER, "<html><body>用户协议</body></html>");
        // Advancing the main looper's clock by 3 seconds lets a delayed retry run against the
        // restored agreement, after which the launcher finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(launcher::isFinishing);
        assertTrue(AgreementHelper.consentMatches(StoreUtils.getString(app, AgreementHelper.KEY_CONSENT), hashes()));
    }

    /** The agreements' hashes as the server serves them now. */
    private Map<String, String> hashes() throws Exception {
        // Keyed by URL, the form consentMatches is given; each type's URL is built from the server
        // address, "10001" and the type, then fetched for its hash.
        Map<String, String> hashes = new HashMap<>();
        for (String type : new String[]{AgreementHelper.TYPE_USER, AgreementHelper.TYPE_PRIVACY}) {
            String url = AgreementHelper.buildAgreementUrl(server.url(), "10001", type);
            hashes.put(url, AgreementHelper.fetchAgreementHash(url));
        }
        return hashes;
    }
}
