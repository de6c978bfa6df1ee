/*
 * Holds the SDK's process-wide settings in one lazily created singleton, drawn from three sources.
 * The first is init parameters copied by applyInitParams. The second is the ug_dev.properties
 * asset plus a channel id, loaded by loadLocalConfigs, which UGApplicationWrapper calls before any
 * local getter can return data. The third is the RemoteConfig stored by setRemoteConfig.
 * Every feature flag reads the LoginConfig from getSwitches, which falls back to a shared default
 * until a remote config arrives, so flags answer even before any remote data exists.
 */
package com.game.sdk.app;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UParams;
import com.game.sdk.login.AppUtils;
import com.game.sdk.login.AssetUtils;
import com.game.sdk.login.ChannelHelper;
import com.game.sdk.login.LoginConfig;
import com.game.sdk.login.RemoteConfig;

import java.util.Map;

public class GlobalConfig {

    /**
     * Built once at class load by parsing null, and shared as the switch set used while
     * remoteConfig is null.
     */
    private static final LoginConfig defaultSwitches = LoginConfig.fromJson(null);
    private static GlobalConfig instance;
    private String appId;
    private String appKey;
    private int orientation;
    private UParams localParams;
    /**
     * Volatile so that a config stored on one thread by setRemoteConfig is seen by getters on
     * other threads; it is null until then.
     */
    private volatile RemoteConfig remoteConfig;

    /**
     * Starts at 0, but initSubChannel may set it to null when the meta-data is missing or not a
     * number and no positive fallback id is found.
     */
    private Integer subChannel = 0;

    private GlobalConfig() {
    }

    private void initSubChannel() {
        // Reads the Application stored by UGApplicationWrapper, so it must run after
        // onAttachBaseContext has set it.
        String channelValue = AppUtils.getMetaData(UGApplicationWrapper.getCurrApplication(), "XSDK_CHANNEL_ID");
        subChannel = parseSubChannel(channelValue);

        // Example: meta-data " 12 " parses to 12 and returns here without reading the signature
        // block. A value of "0" or "abc" gives 0 or null and falls through to the fallback below.
        if (subChannel != null && subChannel != 0) {
            return;
        }

        int channelId = ChannelHelper.getChannelIdAsInt(UGApplicationWrapper.getCurrApplication());

        // Only a positive id replaces the meta-data result, so a fallback of 0 or less leaves
        // subChannel at null or 0.
        if (channelId > 0) {
            Log.d("XSDK", "parseSubChannel::use channel from apk signature block.");
            subChannel = channelId;
        }
    }

    private Integer parseSubChannel(String channelValue) {
        if (TextUtils.isEmpty(channelValue)) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing. Any parse failure is logged and
            // treated as no value instead of being thrown.
            channelValue = channelValue.trim();
            return Integer.valueOf(channelValue);
        } catch (Exception e) {
            Log.w("XSDK", "parseSubChannel::channel value is not a number.");
            return null;
        }

    }

    public static GlobalConfig getInstance() {
        if (null == instance) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    /**
     * Each flag getter reads a single switch from getSwitches, so its answer follows the remote
     * config once set and the default switch set before that.
     */
    public boolean isPayEnabled() {
        return getSwitches().isPayEnabled();
    }

    public boolean isQqLoginEnabled() {
        return getSwitches().isQqLoginEnabled();
    }

    public boolean isRegNormalEnabled() {
        return getSwitches().isRegNormalEnabled();
    }

    public boolean isPaySandboxEnabled() {
        return getSwitches().isPaySandboxEnabled();
    }

    public boolean isFloatingViewEnabled() {
        return getSwitches().isFloatingViewEnabled();
    }

    public boolean isIdcLoginEnabled() {
        // Needs both a nonzero getIdcState, checked through isIdcEnabled, and the switch
        // read on the right.
        return isIdcEnabled() && getSwitches().isIdcLoginEnabled();
    }

    public boolean isSilentMode() {
        // The match ignores case, so "Silent" also counts. A null login type gives false because
        // equalsIgnoreCase is called on the literal.
        return "silent".equalsIgnoreCase(getSwitches().getLoginType());
    }

    public boolean isLoginSmsEnabled() {
        return getSwitches().isLoginSmsEnabled();
    }

    public boolean isTapLoginEnabled() {
        return getSwitches().isTapLoginEnabled();
    }

    public boolean isWxLoginEnabled() {
        return getSwitches().isWxLoginEnabled();
    }

    public String getAppId() {
        return appId;
    }

    public String getLocalConfig(String key) {
        // Null until loadLocalConfigs has run, in which case callers get null plus an error log
        // instead of an exception.
        if (null == localParams) {
            Log.e("XSDK", "getLocalConfig failed. localParams is null, maybe not set UGApplication");
            return null;
        }

        return localParams.getString(key);
    }

    public void loadLocalConfigs(Context context) {
        // The channel lookup runs on every call. The properties file below is read only on the
        // first call, because localParams stays non-null after that.
        initSubChannel();
        // 如果为null，则读取ug_dev.properties
        if (null == localParams) {
            Map<String, String> localConfigs = AssetUtils.loadAssetProperties(context, "ug_dev.properties");
            localParams = new UParams(localConfigs);
        }
    }

    public void applyInitParams(UInitParams params) {
        // All three values are overwritten on each call; params must not be null.
        appId = params.getAppID();
        appKey = params.getAppKey();
        orientation = params.getOrientation();
    }

    public void setRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public String getAppKey() {
        return appKey;
    }

    public LoginConfig getSwitches() {
        // Reads remoteConfig once per call, so each call sees either the old or the new config.
        return null == remoteConfig ? defaultSwitches : remoteConfig.getConfig();
    }

    public int getIdcState() {
        return getSwitches().getIdcState();
    }

    public int getMainLoginUiType() {
        return getSwitches().getMainLoginUiType();
    }

    public String getOneLoginKey() {
        return getLocalConfig("ug.one.login.key");
    }

    public int getOnlineReportIntervalSeconds() {
        // Returns 0 when isOnlineReportEnabled is false. Otherwise the interval switch counts as
        // minutes, with values below 1 replaced by 5. An interval of 0 gives 300 seconds; an
        // interval of 2 gives 120.
        if (!isOnlineReportEnabled()) {
            return 0;
        }
        int minutes = getSwitches().getOnlineReportInterval();
        if (minutes < 1) {
            minutes = 5;  // 默认5分钟
        }
        return minutes * 60;
    }

    public UParams getLocalConfigs() {
        // Unlike getLocalConfig, this logs and still returns the null field, so callers must check
        // the result.
        if (null == localParams) {
            Log.e("XSDK", "getLocalConfigs failed. localParams is null, maybe not set UGApplication");
        }
        return localParams;
    }

    public String getServerUrl() {
        // Trimming comes before slash removal, so " abc// " becomes "abc//" and then "abc". A
        // missing key gives an empty string.
        String url = getLocalConfig("ug.server.url");
        if (null == url) {
            return "";
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String getWxAppId() {
        return getLocalConfig("ug.wx.app.id");
    }

    public String getQqAppId() {
        return getLocalConfig("ug.qq.app.id");
    }

    public String getTapClientId() {
        return getLocalConfig("ug.tap.client.id");
    }

    public String getTapClientToken() {
        return getLocalConfig("ug.tap.client.token");
    }

    public String getPrivacyProtocolUrl() {
        return null == remoteConfig ? "" : remoteConfig.getPrivacyProtocolUrl();
    }

    public String getEmptyValueI() {
        return "";
    }

    public boolean isOrientationLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 获取渠道号。
     *
     * @return 渠道号。返回0为当前APK不是多渠道包。
     */
    public int getSubChannel() {
        Log.d("XSDK", "getSubChannel::curr client sub channel is " + subChannel);
        // Logs on every call. A null channel from a failed lookup is reported as 0, which the
        // javadoc treats as a package that is not multi-channel.
        return null == subChannel ? 0 : subChannel;
    }

    public String getEmptyValueK() {
        return "";
    }

    public String getEmptyValueL() {
        return "";
    }

    public boolean isIdcEnabled() {
        // True when getIdcState is nonzero. isIdcLoginEnabled and isIdcLimitEnabled require
        // this, and so does isIdcTimeLimitEnabled through isIdcLimitEnabled.
        return getIdcState() != 0;
    }

    public String getTapServersUrl() {
        return getSwitches().getTapServersUrl();
    }

    public String getUserCenterUrl() {
        // Applies the same trim and trailing-slash removal as getServerUrl, but to the remote
        // config's server URL. It returns an empty string when there is no config or the value is
        // null or empty.
        if (null == remoteConfig) {
            return "";
        }

        String server = remoteConfig.getUserCenterUrl();
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        server = server.trim();

        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        return server;
    }

    public String getUserProtocolUrl() {
        if (null == remoteConfig) {
            return "";
        }
        return remoteConfig.getUserProtocolUrl();
    }

    public RemoteConfig.VersionInfo getDownloadInfo() {
        if (null == remoteConfig) {
            return null;
        }
        return remoteConfig.getVersion();
    }

    public String getEmptyValueQ() {
        return "";
    }

    public boolean isAutoRegisterEnabled() {
        return getSwitches().isAutoRegisterEnabled();
    }

    public boolean isBindEnabled() {
        return getSwitches().isBindEnabled();
    }

    public boolean isIdcLimitEnabled() {
        return isIdcEnabled() && getSwitches().isIdcLimitEnabled();
    }

    public boolean isIdcTimeLimitEnabled() {
        // Three conditions must hold in a chain: a nonzero idc state, the switch checked by
        // isIdcLimitEnabled, and the switch on the right.
        return isIdcLimitEnabled() && getSwitches().isIdcTimeLimitEnabled();
    }

    public boolean isLoginNormalEnabled() {
        return getSwitches().isLoginNormalEnabled();
    }

    public boolean isLoginPhonePwdEnabled() {
        return getSwitches().isLoginPhonePwdEnabled();
    }

    public boolean isOneLoginEnabled() {
        return getSwitches().isOneLoginEnabled();
    }

    public boolean isOnlineReportEnabled() {
        return getSwitches().isOnlineReportEnabled();
    }
}
