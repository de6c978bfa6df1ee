package com.game.sdk;

import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.server.StubServer;
import com.xxx.sdk.privacy.agreement.AgreementHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The server stand-in, started before each test and stopped after it, with the consent cleared. */
public abstract class ServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // StoreUtils keeps its prefs handle in a static field, which outlives this test's app.
        StoreUtils.removeKey(RuntimeEnvironment.getApplication(), AgreementHelper.KEY_CONSENT);
    }
}
