/*
 * Events the SDK reports back to the game: login, login cancel, logout, account switch with result
 * code and user, payment success or failure per order, exit, and role enter, update and submit. It
 * also inherits ParamsListener's methods.
 */
package com.game.sdk.login;

import com.game.sdk.data.UOrder;
import com.game.sdk.data.URoleData;
import com.game.sdk.data.UUser;

public interface GameSdkCallback extends ParamsListener {

    void onLogin(int resultCode, UUser user, boolean isLoginSwitch);

    void onLoginCancel();

    void onLogout();

    void onAccountSwitch(int resultCode, UUser user, boolean isSwitchToken);

    void onPaySuccess(UOrder order);

    void onPayFailure(UOrder order);

    void onExit();

    void onRoleEnter(URoleData roleData);

    void onRoleUpdate(URoleData roleData);

    void onRoleSubmit(URoleData roleData);
}
