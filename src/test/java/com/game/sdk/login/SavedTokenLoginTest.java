/*
 * Checks XPlatform.loginWithSavedToken in three states. With no account saved, it fails with 7.
 * With a saved but expired token, it fails and empties the token. After a fresh earlier-run login,
 * it succeeds using that run's token.
 */
package com.game.sdk.login;

import static com.game.sdk.SdkInitTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.game.sdk.SdkInitTest.Login;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.UUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XPlatform.loginWithSavedToken: /user/autoLogin with the token an earlier run saved, no page. */
@RunWith(RobolectricTestRunner.class)
public class SavedTokenLoginTest extends ServerTest {

    private String loginWithSavedToken(Activity game) throws Exception {
        Login login = new Login();
        XPlatform.getInstance().loginWithSavedToken(game, login);
        waitFor(login::done);
        // Returns the uid on success or the failure text otherwise, so one string comparison
        // covers both outcomes.
        return login.user != null ? login.user.getUid() : login.failure;
    }

    @Test
    public void savedTokenLogsInAndRejectedOrMissingTokenFails() throws Exception {
        Activity game = LoginFlow.init();
        String uid = server.addUser("player01", "secret1", null);
        assertEquals("failed 7 no saved token is available for login on this device", loginWithSavedToken(game));

        LoginFlow.earlierRunLogin(game, "player01", "secret1");
        server.expireToken(uid);
        // The server's code 2 reaches the game as 5, and the saved token is dropped.
        assertEquals("failed 5 登录已失效，请重新登录", loginWithSavedToken(game));
        // The account stays saved, but its token is now empty.
        assertEquals("", AccountStore.getInstance().getLatestAccount().getToken());

        UUser earlier = LoginFlow.earlierRunLogin(game, "player01", "secret1");
        assertEquals(uid, loginWithSavedToken(game));
        // Index 1: the no-token attempt sent no request, so the rejected expired token was request
        // 0.
        assertEquals(earlier.getToken(), server.received("/user/autoLogin").get(1).get("token"));
    }
}
