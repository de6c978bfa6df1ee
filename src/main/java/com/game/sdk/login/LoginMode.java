/*
 * Tells whether the current login came from the user signing in or from a token saved earlier.
 */
package com.game.sdk.login;

/**
 * 功能描述: 登录类型
 */
public enum LoginMode {
  INTERACTIVE, // 交互登录
  SAVED_TOKEN, // 已经保存的token
}
