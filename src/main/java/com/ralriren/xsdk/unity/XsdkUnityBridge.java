/*
 * Bridges Unity script calls to the XPlatform SDK and reports each outcome back to Unity as a JSON
 * string. The string goes through UnitySendMessage to the XsdkCallback object's OnNativeEvent
 * method. Each public entry point first installs the SDK's global listeners, looks up Unity's
 * current activity and moves onto the UI thread before calling the SDK. Results and SDK-initiated
 * callbacks all go through sendEvent, which builds an envelope of event, ok, code, msg and a data
 * object. SDK numeric codes are turned into the bridge's own codes and reason strings by the map
 * helpers. The four static registration flags are the only shared state, so whichever entry point
 * runs first installs the listeners.
 */
package com.ralriren.xsdk.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.game.sdk.XPlatform;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.URoleData;
import com.game.sdk.data.UUser;
import com.game.sdk.service.IExitHandler;
import com.game.sdk.service.IInitListener;
import com.game.sdk.service.ILogoutListener;
import com.game.sdk.service.ISubmitRoleListener;
import com.game.sdk.service.IUserCenterListener;
import com.game.sdk.service.login.ILoginListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class XsdkUnityBridge {

    private static final String TAG = "XsdkUnityBridge";
    /**
     * The Unity scene must contain a GameObject with exactly this name and a method with
     * CALLBACK_METHOD's name, or events have no receiver.
     */
    private static final String CALLBACK_OBJECT = "XsdkCallback";
    private static final String CALLBACK_METHOD = "OnNativeEvent";
    private static final String KEY_APP_ID = "ug.app.id";
    private static final String KEY_APP_KEY = "ug.app.key";
    private static final String KEY_ORIENTATION = "ug.orientation";
    private static final String ORIENTATION_LANDSCAPE = "landscape";

    private static final String EVENT_INIT = "init";
    private static final String EVENT_LOGIN = "login";
    private static final String EVENT_LOGOUT = "logout";
    private static final String EVENT_EXIT = "exit";
    private static final String EVENT_USER_CENTER = "userCenter";
    private static final String EVENT_SUBMIT_ROLE = "submitRole";

    /**
     * Values sent in the "code" field. CODE_OK only ever goes with ok=true; the others come from
     * local checks or from the map helpers below.
     */
    private static final int CODE_OK = 0;
    private static final int CODE_SERVER = 1;
    private static final int CODE_NETWORK = 2;
    private static final int CODE_INVALID_PARAMS = 3;
    private static final int CODE_CONSENT_MISSING = 4;
    private static final int CODE_TOKEN_INVALID = 5;
    private static final int CODE_CANCELLED = 6;
    private static final int CODE_NOT_LOGGED_IN = 7;

    private static final String STATE_OPENED = "opened";
    private static final String STATE_CLOSED = "closed";
    private static final String REASON_LOGOUT = "logout";
    private static final String REASON_AGE_LIMIT = "ageLimit";
    private static final String REASON_USER = "user";
    private static final String REASON_LOAD_FAILED = "loadFailed";

    /**
     * Each flag is set before its SDK setter is called, so a setter that throws is not retried on
     * later entry points.
     */
    private static boolean logoutListenerRegistered;
    private static boolean exitHandlerRegistered;
    private static boolean userCenterListenerRegistered;
    private static boolean submitRoleListenerRegistered;

    private XsdkUnityBridge() {
    }

    public static void init() {
        ensureListeners();
        final Activity activity = currentActivity();
        // With no activity there is nothing to call runOnUiThread on, so the failure is posted
        // through a main-looper Handler. The init event then still arrives asynchronously on the
        // main thread, as it does on the SDK path.
        if (activity == null) {
            postToMainThread(null, new Runnable() {
                @Override
                public void run() {
                    sendEvent(EVENT_INIT, false, CODE_INVALID_PARAMS,
                            "unity activity is null", null);
                }
            });
            return;
        }

        // localConfig never returns null and trims the value, so a value made only of spaces
        // counts as missing here.
        final String appId = localConfig(KEY_APP_ID);
        final String appKey = localConfig(KEY_APP_KEY);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "init failed. ug.app.id or ug.app.key is missing in ug_dev.properties");
            postToMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    sendEvent(EVENT_INIT, false, CODE_INVALID_PARAMS,
                            "app id or app key is not configured", null);
                }
            });
            return;
        }

        // "landscape" in any letter case selects landscape; a missing value or any other value
        // selects portrait.
        final int orientation =
                ORIENTATION_LANDSCAPE.equalsIgnoreCase(localConfig(KEY_ORIENTATION))
                        ? UInitParams.ORIENTATION_LANDSCAPE
                        : UInitParams.ORIENTATION_PORTRAIT;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().init(
                        activity,
                        new UInitParams(appId, appKey, orientation),
                        new IInitListener() {
                            @Override
                            public void onInitSuccess() {
                                // Example payload data: {"channelId":"abc"}. The SDK-supplied id
                                // is escaped before it is embedded.
                                sendEvent(EVENT_INIT, true, CODE_OK, "",
                                        "\"channelId\":\"" +
                                                escape(getChannelId()) + "\"");
                            }

                            @Override
                            public void onInitFailed(int code, String msg) {
                                // Example: SDK code 4 becomes CODE_CONSENT_MISSING (4), while SDK
                                // code 9 falls through to CODE_SERVER (1).
                                sendEvent(EVENT_INIT, false, mapInitCode(code), msg, null);
                            }
                        });
            }
        });
    }

    public static void login() {
        ensureListeners();
        final Activity activity = currentActivity();
        // Unlike init, this failure is sent at once on the calling thread rather than posted.
        if (activity == null) {
            sendEvent(EVENT_LOGIN, false, CODE_INVALID_PARAMS,
                    "unity activity is null", null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().login(activity, new ILoginListener() {
                    @Override
                    public void onLoginSuccess(UUser user) {
                        sendEvent(EVENT_LOGIN, true, CODE_OK, "", loginData(user));
                    }

                    @Override
                    public void onLoginFailed(int code, String msg) {
                        sendEvent(EVENT_LOGIN, false, mapLoginCode(code), msg, null);
                    }
                });
            }
        });
    }

    /**
     * Reports under the same "login" event and code mapping as login(), so the event name alone
     * does not tell Unity which path produced it.
     */
    public static void loginWithSavedToken() {
        ensureListeners();
        final Activity activity = currentActivity();
        if (activity == null) {
            sendEvent(EVENT_LOGIN, false, CODE_INVALID_PARAMS,
                    "unity activity is null", null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().loginWithSavedToken(activity,
                        new ILoginListener() {
                            @Override
                            public void onLoginSuccess(UUser user) {
                                sendEvent(EVENT_LOGIN, true, CODE_OK, "", loginData(user));
                            }

                            @Override
                            public void onLoginFailed(int code, String msg) {
                                sendEvent(EVENT_LOGIN, false, mapLoginCode(code), msg, null);
                            }
                        });
            }
        });
    }

    public static void logout() {
        ensureListeners();
        final Activity activity = currentActivity();
        // No event is sent in this case, only a log line. The logout event itself comes only from
        // the listener installed by registerLogoutListener.
        if (activity == null) {
            Log.e(TAG, "logout ignored. unity activity is null.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().logout(activity);
            }
        });
    }

    public static void submitRole(String roleDataJson) {
        ensureListeners();
        final Activity activity = currentActivity();
        if (activity == null) {
            Log.e(TAG, "submitRole ignored. unity activity is null.");
            return;
        }

        // Parsing happens on the calling thread before the UI hop. An empty or malformed payload
        // is dropped with a log line and produces no submitRole event; the SDK result arrives
        // through the submit-role listener.
        final URoleData roleData = parseRoleData(roleDataJson);
        if (roleData == null) {
            Log.e(TAG, "submitRole ignored. payload is not valid json.");
            return;
        }
        // type 4 is the exit-game role event
        if (roleData.getType() != null
                && roleData.getType().intValue() == 4) {
            Log.d(TAG, "submitRole exitGame. serverId:" + roleData.getServerID()
                    + " roleId:" + roleData.getRoleID());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().submit(activity, roleData);
            }
        });
    }

    public static void showUserCenter() {
        ensureListeners();
        final Activity activity = currentActivity();
        if (activity == null) {
            Log.e(TAG, "showUserCenter ignored. unity activity is null.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XPlatform.getInstance().showUserCenter(activity);
            }
        });
    }

    /**
     * Called directly on the caller's thread; returns whatever the SDK returns, possibly null.
     */
    public static String getChannelId() {
        return XPlatform.getInstance().getSubChannel();
    }

    public static String getDownloadUrl() {
        return XPlatform.getInstance().getDownloadUrl();
    }

    public static void customReport(String eventName, String paramsJson) {
        Log.d(TAG, "customReport. event:" + eventName);
    }

    /**
     * Calls the SDK on the calling thread without runOnUiThread or ensureListeners, and sends no
     * event to Unity.
     */
    public static void debugClearConsent() {
        Activity activity = currentActivity();
        if (activity == null) {
            Log.e(TAG, "debugClearConsent ignored. unity activity is null.");
            return;
        }
        XPlatform.getInstance().debugClearPrivacyConsent(activity);
        Log.d(TAG, "debugClearConsent. forwarded to facade.");
    }

    /**
     * Runs at the start of every action entry point. Repeated calls are cheap because each
     * register method returns early once its flag is set.
     */
    private static void ensureListeners() {
        registerLogoutListener();
        registerExitHandler();
        registerUserCenterListener();
        registerSubmitRoleListener();
    }

    private static void registerLogoutListener() {
        if (logoutListenerRegistered) {
            return;
        }
        logoutListenerRegistered = true;
        XPlatform.getInstance().setLogoutListener(new ILogoutListener() {
            @Override
            public void onLogout(int reason) {
                // Example: SDK reason 4 gives {"reason":"tokenInvalid"}. ok is always true, since
                // a logout is reported as a notification, not as a failure.
                sendEvent(EVENT_LOGOUT, true, CODE_OK, "",
                        "\"reason\":\"" + mapLogoutReason(reason) + "\"");
            }
        });
    }

    private static void registerExitHandler() {
        if (exitHandlerRegistered) {
            return;
        }
        exitHandlerRegistered = true;
        XPlatform.getInstance().setExitHandler(new IExitHandler() {
            @Override
            public boolean onExitGame() {
                // Always reports reason ageLimit, whatever caused the exit, and always returns
                // true to the SDK.
                sendEvent(EVENT_EXIT, true, CODE_OK, "",
                        "\"reason\":\"" + REASON_AGE_LIMIT + "\"");
                return true;
            }
        });
    }

    private static void registerUserCenterListener() {
        if (userCenterListenerRegistered) {
            return;
        }
        userCenterListenerRegistered = true;
        XPlatform.getInstance().setUserCenterListener(new IUserCenterListener() {
            @Override
            public void onUserCenterOpened() {
                sendEvent(EVENT_USER_CENTER, true, CODE_OK, "",
                        "\"state\":\"" + escape(STATE_OPENED) + "\"");
            }

            @Override
            public void onUserCenterClosed(int closeCode) {
                // Example: closeCode 2 gives data {"state":"closed","reason":"logout"}.
                sendEvent(EVENT_USER_CENTER, true, CODE_OK, "",
                        "\"state\":\"" + escape(STATE_CLOSED) + "\"" +
                                ",\"reason\":\"" + escape(mapUserCenterCloseReason(closeCode)) + "\"");
            }

            @Override
            public void onUserCenterOpenFailed(int code, String msg) {
                // Uses the generic mapping, so SDK codes 4, 5 and 6 end up as CODE_SERVER here
                // rather than consent, token or cancel codes.
                sendEvent(EVENT_USER_CENTER, false, mapSdkErrorCode(code), msg, null);
            }
        });
    }

    private static void registerSubmitRoleListener() {
        if (submitRoleListenerRegistered) {
            return;
        }
        submitRoleListenerRegistered = true;
        XPlatform.getInstance().setSubmitRoleListener(new ISubmitRoleListener() {
            @Override
            public void onSubmitRoleSuccess() {
                sendEvent(EVENT_SUBMIT_ROLE, true, CODE_OK, "", null);
            }

            @Override
            public void onSubmitRoleFailed(int code, String msg) {
                sendEvent(EVENT_SUBMIT_ROLE, false, mapSdkErrorCode(code), msg, null);
            }
        });
    }

    /**
     * Returns the inner members of a JSON object without braces; sendEvent wraps them in "data". A
     * null user yields an empty data object. The username falls back to the login name when the
     * display name is null or empty. newAccount is written as an unquoted boolean.
     */
    private static String loginData(UUser user) {
        if (user == null) {
            return null;
        }
        return "\"userId\":\"" + escape(user.getUid()) + "\"" +
                ",\"username\":\"" + escape(TextUtils.isEmpty(user.getName())
                ? user.getLoginName() : user.getName()) + "\"" +
                ",\"token\":\"" + escape(user.getToken()) + "\"" +
                ",\"newAccount\":" + (user.isNewAccount() ? "true" : "false");
    }

    /**
     * Missing fields take defaults: type 2, empty strings, and 0 for both times. A malformed
     * string throws JSONException, which is caught and returned as null. org.json's optInt and
     * optLong also fall back to the default when a value cannot be read as a number.
     */
    private static URoleData parseRoleData(String roleDataJson) {
        if (TextUtils.isEmpty(roleDataJson)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(roleDataJson);
            URoleData roleData = new URoleData();
            roleData.setType(json.optInt("type", 2));
            roleData.setServerID(json.optString("serverId", ""));
            roleData.setServerName(json.optString("serverName", ""));
            roleData.setRoleID(json.optString("roleId", ""));
            roleData.setRoleName(json.optString("roleName", ""));
            roleData.setRoleLevel(json.optString("roleLevel", ""));
            roleData.setVip(json.optString("vip", ""));
            roleData.setCreateTime(json.optLong("createTime", 0L));
            roleData.setLastLevelUpTime(json.optLong("lastLevelUpTime", 0L));
            roleData.setExtraData(json.optString("extraData", ""));
            return roleData;
        } catch (Exception e) {
            Log.e(TAG, "parseRoleData failed. " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static String localConfig(String key) {
        String value = XPlatform.getInstance().getLocalConfig(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Catching Throwable also covers linkage errors if the Unity player classes cannot be loaded.
     * The static field itself may still be null before Unity sets it.
     */
    private static Activity currentActivity() {
        try {
            return UnityPlayer.currentActivity;
        } catch (Throwable t) {
            Log.e(TAG, "unity activity is not available. " +
                    t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * A null activity sends the runnable through a Handler on the main looper. Otherwise
     * runOnUiThread runs it immediately if already on the UI thread.
     */
    private static void postToMainThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Example: sendEvent("login", false, 6, "cancel", null) produces
     * {"event":"login","ok":false,"code":6,"msg":"cancel","data":{}}. extra must already be
     * comma-separated, escaped "key":value pairs. event is inserted unescaped and only ever
     * receives the EVENT_ constants.
     */
    private static void sendEvent(String event, boolean ok, int code,
                                  String msg, String extra) {
        String payload = "{" +
                "\"event\":\"" + event + "\"," +
                "\"ok\":" + (ok ? "true" : "false") + "," +
                "\"code\":" + code + "," +
                "\"msg\":\"" + escape(msg) + "\"," +
                "\"data\":{" + (extra == null ? "" : extra) + "}" +
                "}";
        try {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, payload);
        } catch (Throwable t) {
            Log.e(TAG, "send event to unity failed. event:" + event
                    + " " + t.getClass().getSimpleName());
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    private static int mapInitCode(int sdkCode) {
        switch (sdkCode) {
            case Constants.UGErrorCode.INVALID_PARAMS:
                return CODE_INVALID_PARAMS;
            case Constants.UGErrorCode.CONSENT_MISSING:
                return CODE_CONSENT_MISSING;
            default:
                return CODE_SERVER;
        }
    }

    /**
     * SDK codes 3 to 7 map onto bridge codes of the same value, 8 maps to CODE_NETWORK (2), and
     * anything else maps to CODE_SERVER.
     */
    private static int mapLoginCode(int sdkCode) {
        switch (sdkCode) {
            case Constants.UGErrorCode.INVALID_PARAMS:
                return CODE_INVALID_PARAMS;
            case Constants.UGErrorCode.CONSENT_MISSING:
                return CODE_CONSENT_MISSING;
            case Constants.UGErrorCode.TOKEN_INVALID:
                return CODE_TOKEN_INVALID;
            case Constants.UGErrorCode.CANCELLED:
                return CODE_CANCELLED;
            case Constants.UGErrorCode.NOT_LOGGED_IN:
                return CODE_NOT_LOGGED_IN;
            case Constants.UGErrorCode.NETWORK:
                return CODE_NETWORK;
            default:
                return CODE_SERVER;
        }
    }

    private static int mapSdkErrorCode(int sdkCode) {
        switch (sdkCode) {
            case Constants.UGErrorCode.INVALID_PARAMS:
                return CODE_INVALID_PARAMS;
            case Constants.UGErrorCode.NOT_LOGGED_IN:
                return CODE_NOT_LOGGED_IN;
            case Constants.UGErrorCode.NETWORK:
                return CODE_NETWORK;
            default:
                return CODE_SERVER;
        }
    }

    /**
     * Code 1 and any unrecognised reason map to "game".
     */
    private static String mapLogoutReason(int reason) {
        switch (reason) {
            case Constants.LogoutReason.USER_CENTER:
                return "userCenter";
            case Constants.LogoutReason.AGE_LIMIT:
                return REASON_AGE_LIMIT;
            case Constants.LogoutReason.TOKEN_INVALID:
                return "tokenInvalid";
            default:
                return "game";
        }
    }

    /**
     * Any code other than 2 or 3 is treated as a close by the user.
     */
    private static String mapUserCenterCloseReason(int closeCode) {
        switch (closeCode) {
            case Constants.UserCenterCloseReason.LOGOUT:
                return REASON_LOGOUT;
            case Constants.UserCenterCloseReason.LOAD_FAILED:
                return REASON_LOAD_FAILED;
            default:
                return REASON_USER;
        }
    }
}
