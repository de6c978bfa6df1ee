package com.game.sdk.login;

import com.game.sdk.data.UUser;

/**用户登录状态监听
 *
 */
public abstract interface AccountListener{
	/**账号取消监听
	 *
	 */
	public abstract void onCancel();
	/**账号登录成功监听
	 *
	 */
	public abstract void onLoginSuccess(UUser user);
	/**账号登录失败监听
	 *
	 */
	public abstract void onLoginFailed(String errorMsg);
}
