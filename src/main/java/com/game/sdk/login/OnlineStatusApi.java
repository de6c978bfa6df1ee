/*
 * Makes the online-session calls for start, stop and periodic update. Each call posts uid and
 * token (plus sessionID for stop and update) to its endpoint through ApiRequest. Each reply goes
 * through the shared parseResult, so the caller always receives either a SessionInfo or a failure
 * code and message.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线状态记录的远程调用
 */

public class OnlineStatusApi {


	/**
	 * 在线用户开始游戏
	 */
	public static void startGame(String uid, String token, final ResultCallback<SessionInfo> resultCallback) {
		// Starts a session with no sessionID. The SessionInfo in the reply is what later stop and
		// update calls work from.
		new ApiRequest.ApiRequestBuilder("/user/online/start")
			.addParam("uid", uid + "")
			.addParam("token", token)
			.build()
			.post(new JsonCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						SessionInfo result = parseResult(json);
						// A reply without a usable data object is reported as a failure with code
						// 4 and a message naming the call.
						if (result != null)
							resultCallback.onSuccess(result);
						else
							resultCallback.onFailure(4, "startGame response parse failed");
					}

					@Override
					public void onError(int code, String message) {
						// Network or server errors pass straight through with their original code
						// and message.
						resultCallback.onFailure(code, message);
					}
				});
	}

	/**
	 * 停止游戏
	 */
	public static void stopGame(String uid, String token, String sessionID, final ResultCallback<SessionInfo> resultCallback) {
		// Ends the session named by sessionID. The reply is parsed the same way as for startGame.
		new ApiRequest.ApiRequestBuilder("/user/online/stop")
			.addParam("uid", uid + "")
			.addParam("token", token)
			.addParam("sessionID", sessionID)
			.build()
			.post(new JsonCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						SessionInfo result = parseResult(json);
						if (result != null)
							resultCallback.onSuccess(result);
						else
							resultCallback.onFailure(4, "stopGame response parse failed");
					}

					@Override
					public void onError(int code, String message) {
						resultCallback.onFailure(code, message);
					}
				});
	}

	/**
	 * Returns null when the reply has no data object or when readFromJson throws a JSONException,
	 * so every caller maps both cases to the code-4 failure.
	 */
	private static SessionInfo parseResult(JSONObject json) {
		try {
			// optJSONObject returns null both when "data" is missing and when it is not an object,
			// so neither case throws here.
			JSONObject data = json.optJSONObject("data");
			if (data == null) {
				return null;
			}

			SessionInfo sessionInfo = new SessionInfo();
			sessionInfo.readFromJson(data);
			return sessionInfo;
		}
		catch (JSONException e) {
			Log.e("XSDK", "parseOnlineResult failed. response parse failed with exception.", e);
		}
		return null;
	}

	/**
	 * 更新时长
	 */
	public static void updateTime(String uid, String token, String sessionID, final ResultCallback<SessionInfo> resultCallback) {
		// Refreshes the session's play time under the same uid, token and sessionID. Replies and
		// failures are handled as in stopGame.
		new ApiRequest.ApiRequestBuilder("/user/online/update")
			.addParam("uid", uid + "")
			.addParam("token", token)
			.addParam("sessionID", sessionID)
			.build()
			.post(new JsonCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						SessionInfo result = parseResult(json);
						if (result != null)
							resultCallback.onSuccess(result);
						else
							resultCallback.onFailure(4, "updateTime response parse failed");
					}

					@Override
					public void onError(int code, String message) {
						resultCallback.onFailure(code, message);
					}
				});
	}

}
