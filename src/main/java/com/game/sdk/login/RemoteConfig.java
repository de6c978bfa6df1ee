/*
 * Holds the config the server sends at device init: the service QQ, the user-centre and protocol
 * URLs, a channel id, the parsed LoginConfig, and an optional VersionInfo for the update prompt.
 * The config field is never null, because both its initial value and setConfig fall back to
 * LoginConfig.fromJson(null).
 */
package com.game.sdk.login;

public class RemoteConfig {

    private String kefuQq = "";
    private String userCenterUrl = "";
    private String userProtocolUrl = "";
    private String privacyProtocolUrl = "";
    private int channelId = 0;
    private LoginConfig config = LoginConfig.fromJson(null);
    private VersionInfo version;

    public LoginConfig getConfig() {
        return config;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setConfig(LoginConfig config) {
        // A null argument is replaced with the same fallback config as the initial value, so
        // callers of getConfig need no null check.
        this.config = config != null ? config : LoginConfig.fromJson(null);
    }

    public void setVersion(VersionInfo version) {
        this.version = version;
    }

    public void setKefuQq(String kefuQq) {
        this.kefuQq = kefuQq;
    }

    public String getPrivacyProtocolUrl() {
        return privacyProtocolUrl;
    }

    public void setPrivacyProtocolUrl(String privacyProtocolUrl) {
        this.privacyProtocolUrl = privacyProtocolUrl;
    }

    public String getUserCenterUrl() {
        return userCenterUrl;
    }

    public void setUserCenterUrl(String userCenterUrl) {
        this.userCenterUrl = userCenterUrl;
    }

    public String getUserProtocolUrl() {
        return userProtocolUrl;
    }

    public void setUserProtocolUrl(String userProtocolUrl) {
        this.userProtocolUrl = userProtocolUrl;
    }

    /**
     * Returns null until setVersion has been called.
     */
    public VersionInfo getVersion() {
        return version;
    }

    /**
     * The newest app version, for the update prompt. Every field is a reference or boxed type and
     * stays null until its setter runs.
     */
    public static final class VersionInfo {

        private String versionName;
        private String url;
        private Integer forceUpdate;
        private Integer versionCode;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Integer getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(Integer versionCode) {
            this.versionCode = versionCode;
        }

        private String versionDesc;

        public void setForceUpdate(Integer forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public void setVersionDesc(String versionDesc) {
            this.versionDesc = versionDesc;
        }

        public String getVersionDesc() {
            return versionDesc;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isForceUpdate() {
            // Only an explicit 1 counts as verified. A null value (never set) or any other value,
            // such as 0 or 2, returns false, and the null check prevents an unboxing
            // NullPointerException.
            return forceUpdate != null && forceUpdate == 1;
        }
    }
}
