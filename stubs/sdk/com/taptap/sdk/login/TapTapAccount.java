/*
 * Stand-in for the TapTap SDK's signed-in account (not served by any registry here); only the
 * members this SDK calls.
 */
package com.taptap.sdk.login;

public class TapTapAccount {
    private final AccessToken accessToken;
    private final String openId;
    private final String unionId;
    private final String name;
    private final String avatar;

    public TapTapAccount(AccessToken accessToken, String openId, String unionId, String name, String avatar) {
        this.accessToken = accessToken;
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
        this.avatar = avatar;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
