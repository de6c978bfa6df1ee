/*
 * Collects the SDK's analytics events: init, login and register, role create, enter and level up,
 * pay start and pay success. Each event is logged under its Constants.AnalyticsEventName and
 * handed to the plugins that PluginLoader registered with type "analytics". A plugin receives the
 * events its class supports through GameSdkCallback; a plugin without that interface, or an event
 * with no GameSdkCallback method, is only logged. A failing plugin is logged and skipped, so
 * analytics never breaks the flow that reports it.
 */
package com.game.sdk.login;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.URoleData;
import com.game.sdk.data.UUser;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private final List<PluginEntry> plugins = new ArrayList<>();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        if (null == instance) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Event delivery to one plugin's GameSdkCallback.
     */
    private interface Event {
        void sendTo(GameSdkCallback callback);
    }

    public void addPlugin(PluginEntry plugin) {
        plugins.add(plugin);
    }

    private void track(String eventName, Event event) {
        Log.d("XSDK", "stats event:" + eventName);
        if (event == null) {
            return;
        }
        for (PluginEntry plugin : plugins) {
            if (!(plugin.getInstance() instanceof GameSdkCallback)) {
                continue;
            }
            try {
                event.sendTo((GameSdkCallback) plugin.getInstance());
            } catch (Exception e) {
                Log.e("XSDK", "stats plugin " + plugin.getName() + " failed on " + eventName, e);
            }
        }
    }

    public void trackInitStart() {
        track(Constants.AnalyticsEventName.INIT_BEGIN, null);
    }

    public void trackInitSuccess() {
        track(Constants.AnalyticsEventName.INIT_END, null);
    }

    public void onLoginStart() {
        track(Constants.AnalyticsEventName.LOGIN_BEGIN, null);
    }

    public void onRegister(int accountType, UUser user, boolean success) {
        track(Constants.AnalyticsEventName.REGISTER_SUC, null);
    }

    public void onLogin(final int accountType, final UUser user, final boolean success) {
        track(Constants.AnalyticsEventName.LOGIN_SUC, new Event() {
            @Override
            public void sendTo(GameSdkCallback callback) {
                callback.onLogin(accountType, user, success);
            }
        });
    }

    public void trackRoleCreate(final URoleData roleData) {
        track(Constants.AnalyticsEventName.CREATE_ROLE, new Event() {
            @Override
            public void sendTo(GameSdkCallback callback) {
                callback.onRoleSubmit(roleData);
            }
        });
    }

    public void trackRoleEnter(final URoleData roleData) {
        track(Constants.AnalyticsEventName.ENTER_GAME, new Event() {
            @Override
            public void sendTo(GameSdkCallback callback) {
                callback.onRoleEnter(roleData);
            }
        });
    }

    public void trackRoleLevelUp(final URoleData roleData) {
        track(Constants.AnalyticsEventName.LEVEL_UP, new Event() {
            @Override
            public void sendTo(GameSdkCallback callback) {
                callback.onRoleUpdate(roleData);
            }
        });
    }

    /**
     * Called once a pay route has been started for the order, with the server's order result
     * attached.
     */
    public void recordOrderResult(UOrder order) {
        track(Constants.AnalyticsEventName.PAY_BEGIN, null);
    }

    public void recordPaySuccess(final UOrder order) {
        track(Constants.AnalyticsEventName.PAY_SUC, new Event() {
            @Override
            public void sendTo(GameSdkCallback callback) {
                callback.onPaySuccess(order);
            }
        });
    }
}
