/*
 * Checks XPlatform.submit against the role upload endpoint, recording each ISubmitRoleListener
 * outcome in order. A submit before any login fails with 7. A valid role after login uploads the
 * uid, token, type and role id. A role without a type fails with 3 and is never sent. A server
 * refusal with code 9 reaches the listener as 1.
 */
package com.game.sdk.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.game.sdk.SdkInitTest;
import com.game.sdk.ServerTest;
import com.game.sdk.XPlatform;
import com.game.sdk.data.URoleData;
import com.game.sdk.service.ISubmitRoleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** XPlatform.submit after a login: /user/role/upload, heard by the ISubmitRoleListener. */
@RunWith(RobolectricTestRunner.class)
public class SubmitRoleTest extends ServerTest {

    /**
     * Written only by the listener; entries 0 to 3 match the four submits in order.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void roleDataReachesServer() throws Exception {
        server.setSwitch("g_login_type", "silent");
        XPlatform.getInstance().setSubmitRoleListener(new ISubmitRoleListener() {
            public void onSubmitRoleSuccess() {
                heard.add("success");
            }

            public void onSubmitRoleFailed(int errCode, String errMsg) {
                heard.add("failed " + errCode);
            }
        });
        Activity game = SdkInitTest.startGame().get();
        assertEquals("success", SdkInitTest.init(game));
        // Nobody is logged in yet: refused with 7 before any request.
        XPlatform.getInstance().submit(game, role(2));
        // No wait here, so the refusal reaches the listener before submit returns.
        assertEquals("failed 7", heard.get(0));
        String uid = SdkInitTest.login(game).getUid();

        XPlatform.getInstance().submit(game, role(2));
        // The upload answers asynchronously, so wait for the second outcome before reading it.
        awaitHeard(2);
        assertEquals("success", heard.get(1));
        Map<String, String> sent = server.received("/user/role/upload").get(0);
        assertEquals(uid, sent.get("uid"));
        assertEquals(server.token(uid), sent.get("token"));
        assertEquals("2", sent.get("type"));
        assertEquals("r1", sent.get("roleID"));

        // A role with no type is refused by the submit checks, and nothing is sent.
        XPlatform.getInstance().submit(game, role(null));
        assertEquals("failed 3", heard.get(2));
        // Still one upload: the typeless role never left the device.
        assertEquals(1, server.received("/user/role/upload").size());

        // A server refusal other than a network error reaches the listener as 1.
        server.failNext("/user/role/upload", 9, "busy");
        XPlatform.getInstance().submit(game, role(3));
        awaitHeard(4);
        assertEquals("failed 1", heard.get(3));
    }

    /**
     * Only the type varies between calls; the server id, role id and name stay fixed.
     */
    private static URoleData role(Integer type) {
        URoleData role = new URoleData();
        role.setType(type);
        role.setServerID("s1");
        role.setRoleID("r1");
        role.setRoleName("hero");
        return role;
    }

    /**
     * Waits until at least count outcomes have been heard, since uploads answer asynchronously.
     */
    private void awaitHeard(final int count) throws Exception {
        SdkInitTest.waitFor(() -> heard.size() >= count);
    }
}
