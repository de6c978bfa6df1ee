/*
 * Saves two accounts as earlier runs would, then calls login, and the switch button on the dialog
 * it shows opens the quick login page. In the account list dialog the newer account is deleted and
 * the remaining one is picked. With that account's token expired on the server, OK leads to the
 * password page instead of a login. A detour to the phone page and back follows, then the typed
 * password completes the login as the first user.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.R;
import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.ui.activities.fragments.LoginFragment;
import com.game.sdk.ui.activities.fragments.PhoneLoginFragment;
import com.game.sdk.ui.activities.fragments.QuickLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Switch account" on the auto-login dialog opens the quick login page; its account list picks or
 * deletes saved accounts; a rejected token of the picked one leads to its password page.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest extends ServerTest {

    /**
     * Text of the quick login page's selected-account field, which follows deletions and picks
     * made in the list dialog.
     */
    private static String shown(View quick) {
        return ((TextView) quick.findViewById(R.id.ug_selected_account)).getText().toString();
    }

    @Test
    public void switchAccountDeleteOneAndLoginWithOtherByPassword() throws Exception {
        Activity game = LoginFlow.init();
        String first = server.addUser("player01", "secret1", null);
        String second = server.addUser("player02", "secret2", null);
        LoginFlow.earlierRunLogin(game, "player01", "secret1");
        // Sleeping 5 ms keeps the two saves apart in time, so player02, saved last, is the account
        // the quick login page shows first.
        Thread.sleep(5);
        LoginFlow.earlierRunLogin(game, "player02", "secret2");
        Login login = new Login();
        XPlatform.getInstance().login(game, login);
        // Idling the main looper lets the login call post its dialog before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        LoginFlow.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ug_login_switch);

        View quick = LoginFlow.page(QuickLoginFragment.class);
        assertEquals("player02", shown(quick));
        LoginFlow.click(quick, R.id.btn_curr_account);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.ug_account_list);
        // Robolectric creates no row views for a ListView until populateItems runs, so it is
        // called again after each change before rows are read.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        // ug_btn_remove is clicked before any row's ug_del_button, and the rows are populated
        // again afterwards because the click can change the row views.
        LoginFlow.click(list.getWindow().getDecorView(), R.id.ug_btn_remove);
        shadowOf(rows).populateItems();
        // Row 0 holds player02, shown first as the latest account, so deleting it leaves one
        // stored account and the quick page falls back to player01.
        LoginFlow.click(rows.getChildAt(0), R.id.ug_del_button);
        assertEquals(1, AccountStore.getInstance().getAccounts().size());
        assertEquals("player01", shown(quick));

        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
        // The picked account's token was rejected: its name is filled in on the password page.
        server.expireToken(first);
        // The rejected token turns OK into a move to the password page rather than a finished
        // login, and the stored account's token ends up empty.
        LoginFlow.click(quick, R.id.ug_login_ok);
        View page = LoginFlow.page(LoginFragment.class);
        assertEquals("player01", ((TextView) page.findViewById(R.id.ug_login_username)).getText().toString());
        assertEquals("", AccountStore.getInstance().getLatestAccount().getToken());
        // Above the quick login page, the phone-login link opens the phone page; its back returns.
        LoginFlow.click(page, R.id.ug_login_with_phone);
        LoginFlow.click(LoginFlow.page(PhoneLoginFragment.class), R.id.ug_login_back);
        LoginFlow.page(LoginFragment.class);
        LoginFlow.type(page, R.id.ug_login_password, "secret1");
        LoginFlow.click(page, R.id.ug_login_ok);
        // The listener given to the first login call hears the result, so the whole chain of pages
        // reports to that one call.
        waitFor(login::done);
        assertEquals(first, login.user.getUid());
        assertEquals(first, server.received("/user/autoLogin").get(0).get("uid"));
        // The latest saved account is now player01, not the deleted player02.
        assertFalse(second.equals(AccountStore.getInstance().getLatestAccount().getUid()));
    }
}
