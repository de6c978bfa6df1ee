/*
 * Maps a back flag to a LoginMode, BACK when true and PHONE_SMS_LOGIN otherwise.
 */
package com.game.sdk.login;

/**
 * 登录模式：返回或手机短信登录
 */
public final class LoginModes {
    public enum LoginMode {
        BACK, PHONE_SMS_LOGIN
    }

    public static LoginMode toMode(boolean fromBack) {
        return fromBack ? LoginMode.BACK : LoginMode.PHONE_SMS_LOGIN;
    }
}
