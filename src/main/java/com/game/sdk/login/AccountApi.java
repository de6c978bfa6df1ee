/*
 * Wraps the account server's user endpoints: each static method builds an ApiRequest with form
 * parameters, posts it, and turns the JSON reply into a call on a ResultCallback. Login and
 * registration replies go through parseUser, which reads the data object into a UUser tagged with
 * a fixed login type per endpoint. An unreadable data object becomes failure code 4. SMS code
 * requests share adaptCallback to report the seconds left before a resend. fetchMessages uses
 * parseMessage and MessageResult to tell an empty reply from a malformed one. Every call is
 * asynchronous and reports to its listener only from inside its JsonCallback.
 */
package com.game.sdk.login;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.data.UUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no state of its own; each request carries everything it needs and reports only
 * to the listener passed with it.
 */
public class AccountApi {

    /**
     * Builds the auto-login request without sending it, and autoLogin posts it. The channel id is
     * sent as decimal text, so 12 becomes "12".
     */
    static ApiRequest buildAutoLoginRequest(String uid, String token, String deviceId, int channelId) {
        return new ApiRequest.ApiRequestBuilder("/user/autoLogin")
                .addParam("uid", uid)
                .addParam("token", token)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build();
    }

    /**
     * Adapts a JsonCallback to a ResultCallback<Integer>. Errors pass through unchanged, with or
     * without a body, and success delivers the resend interval read from the reply's data object.
     */
    private static JsonCallback adaptCallback(final ResultCallback<Integer> callback) {
        return new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                callback.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                callback.onFailureWithResponse(code, errorMsg, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                // When data is absent, optJSONObject gives null and that null is what
                // ResendIntervalParser receives.
                int resendLeft = ResendIntervalParser.getResendLeftSecs(responseJson.optJSONObject("data"));
                callback.onSuccess(resendLeft);
            }
        };
    }

    /**
     * Holds the outcome of parsing a message reply: a status plus the parsed Notice, which is
     * non-null only for PRESENT.
     */
    static final class MessageResult {
        /**
         * ABSENT means the reply had no data; MALFORMED means data was there but could not be
         * used.
         */
        enum MessageStatus {ABSENT, PRESENT, MALFORMED}

        final MessageStatus status;
        final Notice message;

        MessageResult(MessageStatus status, Notice message) {
            this.status = status;
            this.message = message;
        }

        /**
         * Only MALFORMED becomes a failure, with code 4. ABSENT and PRESENT both call onSuccess,
         * so an absent notice reaches the listener as null.
         */
        void deliver(ResultCallback<Notice> listener) {
            if (status == MessageStatus.MALFORMED) {
                listener.onFailure(4, "get message response parse failed");
                return;
            }
            listener.onSuccess(message);
        }
    }

    /**
     * Classifies the reply. {"data":null} or a reply with no data key gives ABSENT. Data that is
     * not an object, or whose title or content is not a string, such as {"title":"a","content":5},
     * gives MALFORMED. Otherwise the Notice is parsed and returned as PRESENT.
     */
    static MessageResult parseMessage(JSONObject resp) {
        // isNull is true both when the key is missing and when it holds JSON null, so both cases
        // land here.
        if (resp.isNull("data")) {
            return new MessageResult(MessageResult.MessageStatus.ABSENT, null);
        }
        JSONObject data = resp.optJSONObject("data");
        // Checking the types first means parseFrom only ever sees data whose title and content are
        // strings.
        if (data == null || !(data.opt("title") instanceof String)
                || !(data.opt("content") instanceof String)) {
            return new MessageResult(MessageResult.MessageStatus.MALFORMED, null);
        }
        Notice message = new Notice();
        // A JSONException from parseFrom still counts as MALFORMED rather than reaching the
        // caller.
        try {
            message.parseFrom(data);
        } catch (JSONException ignored) {
            return new MessageResult(MessageResult.MessageStatus.MALFORMED, null);
        }
        return new MessageResult(MessageResult.MessageStatus.PRESENT, message);
    }

    /**
     * 获取消息公告信息
     *
     * @param posType  消息位置类型
     * @param listener
     */
    public static void fetchMessages(int posType, final ResultCallback<Notice> listener) {
        // posType goes out as decimal text. On success the reply is classified by parseMessage,
        // and MessageResult.deliver picks the listener call.
        new ApiRequest.ApiRequestBuilder("/user/message")
                .addParam("posType", posType + "")
                .build()
                .post(new JsonCallback() {
                    // Only onError is overridden here, so this callback never calls
                    // onFailureWithResponse.
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject resp) {
                        parseMessage(resp).deliver(listener);
                    }
                });
    }

    /**
     * 通过验证码撤销注销并登录
     *
     * @param loginType
     * @param deviceId  设备唯一标识（deviceID）
     * @param code      验证码
     * @param listener
     */
    public static void revokeRemovalAndLogin(final int loginType, String deviceId,
                                             String code, final ResultCallback<UUser> listener) {
        // The code argument is sent under the parameter name ticket, and no channel id is sent
        // with this request.
        new ApiRequest.ApiRequestBuilder("/user/revokeRemovalAndLogin")
                .addParam("deviceID", deviceId)
                .addParam("ticket", code)
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        // The user is tagged with the caller's loginType rather than with a fixed
                        // value.
                        UUser user = parseUser(loginType, resp);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            Log.e("XSDK", "revoke removal and login response parse failed");
                            // A reply without a readable data object becomes failure code 4, with
                            // the same fixed message the other login calls use.
                            listener.onFailure(4,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                        // Errors that carry a response body are forwarded with that body, so the
                        // caller can read the server's details.
                        listener.onFailureWithResponse(code, errorMsg, responseJson);
                    }
                });
    }

    /**
     * 自动登录
     *
     * @param uid
     * @param token
     * @param deviceId
     * @param listener
     */
    public static void autoLogin(final int loginType, String uid, String token, String deviceId, final ResultCallback<UUser> listener) {
        // The sub-channel id is read from GlobalConfig on every call, so a change there affects
        // the next request.
        int channelId = GlobalConfig.getInstance().getSubChannel();
        // Parameter assembly is shared with buildAutoLoginRequest, so the names used here and
        // there cannot drift apart.
        buildAutoLoginRequest(uid, token, deviceId, channelId).post(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                // loginType comes from the caller, as in revokeRemovalAndLogin.
                UUser user = parseUser(loginType, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    Log.e("XSDK", "login response parse failed");
                    listener.onFailure(4,
                            "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                listener.onFailureWithResponse(code, errorMsg, responseJson);
            }
        });
    }

    /**
     * 发送短信验证码
     *
     * @param purpose   验证码用途
     * @param validType 验证码有效期类型
     * @param phone     手机号码
     * @param listener
     */
    public static void requestSmsCode(String purpose, int validType, String phone, ResultCallback<Integer> listener) {
        // validType is sent as decimal text. On success the listener gets the resend interval
        // through adaptCallback.
        new ApiRequest.ApiRequestBuilder("/user/smsCode")
                .addParam("phoneNum", phone)
                .addParam("purpose", purpose)
                .addParam("validType", validType + "")
                .build()
                .post(adaptCallback(listener));
    }

    /**
     * 一键登录
     *
     * @param token
     * @param deviceId
     * @param listener
     */
    public static void oneLogin(String token, String deviceId, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder("/user/oneLogin")
                .addParam("token", token)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {

                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                        listener.onFailureWithResponse(code, errorMsg, responseJson);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // One-click login replies are tagged with login type 2, the same as the
                        // phone logins.
                        UUser user = parseUser(Constants.LoginType.Phone, responseJson);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            // Unlike most login calls, this failure is not logged and carries a
                            // plain English message instead of the fixed text.
                            listener.onFailure(4,
                                    "one login response parse failed");
                        }
                    }
                });
    }

    /**
     * 注册
     *
     * @param username 账号名
     * @param password 密码
     * @param deviceId 设备号
     * @param listener
     */
    public static void registerWithName(String username, String password, String deviceId, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        // Username and password are sent together with the device id and sub-channel id.
        new ApiRequest.ApiRequestBuilder("/user/registerWithName")
                .addParam("username", username)
                .addParam("password", password)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {

                    // Only onError is overridden, so registration errors reach the listener
                    // through onFailure alone, without the response body.
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // Registration replies are tagged with login type 1, the same as username
                        // login.
                        UUser user = parseUser(Constants.LoginType.UserName, responseJson);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            Log.e("XSDK", "registerWithUserName response parse failed");
                            listener.onFailure(4,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }
                    }
                });
    }

    /**
     * 自动注册
     *
     * @param deviceId
     * @param listener
     */
    public static void autoRegister(String deviceId, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder("/user/autoRegister")
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {

                    // As in registerWithName, no body-carrying error path is forwarded here.
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // The new user is tagged with login type 1, the same as registerWithName.
                        UUser user = parseUser(Constants.LoginType.UserName, responseJson);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            Log.e("XSDK", "registerWithUserName response parse failed");
                            listener.onFailure(4,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }
                    }
                });
    }

    /**
     * 根据账号以及密码进行登录
     *
     * @param account  账号
     * @param password 密码
     * @param deviceId 设备号
     * @param listener
     */
    public static void loginWithUsername(String account, String password, String deviceId, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        // The account argument is sent under the username parameter.
        new ApiRequest.ApiRequestBuilder("/user/login")
                .addParam("username", account)
                .addParam("password", password)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {

                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                        listener.onFailureWithResponse(code, errorMsg, responseJson);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // Tagged with login type 1; a reply without a data object fails with code
                        // 4 and the fixed message.
                        UUser user = parseUser(Constants.LoginType.UserName, responseJson);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            Log.e("XSDK", "login response parse failed");
                            listener.onFailure(4,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }
                    }
                });
    }

    /**
     * 微信登录
     *
     * @param deviceId
     * @param wxCode
     * @param listener
     */
    public static void weChatLogin(String deviceId, String wxCode, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        // The WeChat code is sent under the parameter name code, together with the device id and
        // sub-channel id.
        new ApiRequest.ApiRequestBuilder("/user/wxLogin")
                .addParam("deviceID", deviceId)
                .addParam("code", wxCode)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                        listener.onFailureWithResponse(code, errorMsg, responseJson);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // WeChat logins are tagged with login type 4, the type bindWeChat also
                        // uses.
                        UUser user = parseUser(Constants.LoginType.WeiXin, responseJson);
                        if (user != null) {
                            listener.onSuccess(user);
                        } else {
                            listener.onFailure(4,
                                    "wx login response parse failed");
                        }
                    }
                });
    }

    /**
     * Posts the QQ access token and openid with the device id and sub-channel id. Success yields a
     * user tagged with login type 8, as bindQq does.
     */
    public static void qqLogin(String deviceId, String accessToken, String openid, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder("/user/qqLogin")
                .addParam("deviceID", deviceId)
                .addParam("accessToken", accessToken)
                .addParam("openid", openid)
                .addParam("channelID", channelId + "")
                .build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                listener.onFailureWithResponse(code, errorMsg, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.QQ, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    listener.onFailure(4, "qq login response parse failed");
                }
            }
        });
    }

    /**
     * 绑定手机号码
     *
     * @param uid
     * @param token
     * @param phone
     * @param code
     * @param listener
     */
    public static void bindPhone(String uid, String token, String phone,
                                 String code, final ResultCallback listener) {
        // Binding sends the uid and token with the phone number and SMS code; no device id or
        // channel id is sent.
        new ApiRequest.ApiRequestBuilder("/user/bind")
                .addParam("uid", uid)
                .addParam("token", token)
                .addParam("phoneNum", phone)
                .addParam("code", code)
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // The reply body is ignored, and success is reported as onSuccess(null).
                        listener.onSuccess(null);
                    }
                });
    }

    /**
     * 根据手机号分发到授权登录接口或者授权注册接口
     *
     * @param phone
     * @param code
     * @param deviceId 设备号
     * @param auth     手机授权登录是否选择登录，如果选择登录，则走loginWithPhone接口进行登录操作
     * @param listener
     */
    public static void loginWithPhone(String phone, String code, final String deviceId, boolean auth,
                                      final ResultCallback listener) {
        // auth picks the endpoint: true posts to /user/loginWithPhone and false to
        // /user/loginPhoneWithoutRegister. Both endpoints take the same parameters and use the
        // same reply handling.
        String url = auth ? "/user/loginWithPhone" : "/user/loginPhoneWithoutRegister";
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder(url)
                .addParam("phoneNum", phone)
                .addParam("code", code)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);

                    }

                    @Override
                    public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                        listener.onFailureWithResponse(code, errorMsg, responseJson);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        // The reply from either endpoint is tagged with login type 2.
                        UUser user = parseUser(Constants.LoginType.Phone, responseJson);
                        if (user != null) {

                            listener.onSuccess(user);
                        } else {
                            Log.e("XSDK", "phone login response parse failed");
                            listener.onFailure(4,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }

                    }
                });
    }

    /**
     * Returns a UUser built from the reply's data object. It returns null when data is missing or
     * when buildFromJSON throws JSONException; other exceptions are not caught here.
     */
    private static UUser parseUser(int loginType, JSONObject responseJSON) {
        try {
            // optJSONObject returns null both for a missing data value and for one that is not an
            // object, so both cases end in null from this method.
            JSONObject data = responseJSON.optJSONObject("data");
            if (data != null) {
                UUser newUser = new UUser();
                newUser.buildFromJSON(data);
                // The login type is applied after buildFromJSON, so the value passed in is the one
                // the returned user carries.
                newUser.setLoginType(loginType);
                return newUser;
            }
        } catch (JSONException e) {
            Log.e("XSDK", "login failed. response parse failed with exception.",
                    e);
        }
        // Reached both when data is not an object and after a caught JSONException.
        return null;
    }


    /**
     * 无感登录
     *
     * @param deviceId
     * @param listener
     */
    public static void silentLogin(String deviceId, final ResultCallback<UUser> listener) {
        // Sends only the device id and sub-channel id. Success yields a user tagged with login
        // type 3, which no other call here uses.
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder("/user/silentLogin")
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                listener.onFailureWithResponse(code, errorMsg, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.Silent, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    Log.e("XSDK", "silent login response parse failed");
                    listener.onFailure(4,
                            "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                }
            }
        });
    }

    /**
     * 请求短信验证码，有效期类型固定为2
     *
     * @param purpose
     * @param phone
     * @param listener
     */
    public static void requestResetSmsCode(String purpose, String phone, ResultCallback<Integer> listener) {
        // Uses the same endpoint and parameters as requestSmsCode with validType fixed to "2", so
        // it behaves like requestSmsCode(purpose, 2, phone, listener).
        new ApiRequest.ApiRequestBuilder("/user/smsCode")
                .addParam("phoneNum", phone)
                .addParam("purpose", purpose)
                .addParam("validType", "2")
                .build()
                .post(adaptCallback(listener));
    }

    /**
     * 根据手机号和密码进行登录
     *
     * @param phone
     * @param password
     * @param deviceId
     * @param listener
     */
    public static void loginWithPhonePassword(String phone, String password, final String deviceId, final ResultCallback<UUser> listener) {
        int channelId = GlobalConfig.getInstance().getSubChannel();
        // Logs in with phone number and password; replies are tagged with login type 2, as with
        // SMS phone login and one-click login.
        new ApiRequest.ApiRequestBuilder("/user/loginWithPhonePwd")
                .addParam("phoneNum", phone)
                .addParam("password", password)
                .addParam("deviceID", deviceId)
                .addParam("channelID", channelId + "")
                .build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                listener.onFailureWithResponse(code, errorMsg, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.Phone, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    Log.e("XSDK", "login response parse failed");
                    listener.onFailure(4,
                            "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                }
            }
        });
    }

    /**
     * 实名认证
     *
     * @param uid
     * @param token
     * @param idNum
     * @param name
     * @param listener
     */
    public static void verifyIdCard(String uid, String token, String idNum, String name, final ResultCallback<Boolean> listener) {
        // The ID number is sent under idCard and the name under name, together with the uid and
        // token.
        new ApiRequest.ApiRequestBuilder("/user/idCardVerify")
                .addParam("uid", uid)
                .addParam("token", token)
                .addParam("idCard", idNum)
                .addParam("name", name)
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        JSONObject data = responseJson.optJSONObject("data");
                        if (data != null) {
                            // limitState defaults to 0 when it is absent. Only exactly 1 gives
                            // true, so 0 and 2 both give false.
                            int limitState = data.optInt("limitState", 0);
                            listener.onSuccess(limitState == 1);
                        } else {
                            Log.e("XSDK", "verifyIDCard data parse failed");
                            // A missing data object fails with code -1 here, not with the code 4
                            // used by the login calls.
                            listener.onFailure(-1,
                                    "\u8fde\u63a5\u4e0d\u4e0a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        }
                    }
                });
    }

    /**
     * 微信绑定
     *
     * @param code     微信Code
     * @param uid      用户id
     * @param listener
     */
    public static void bindWeChat(String code, String uid, final ResultCallback<UUser> listener) {
        // Sends the WeChat code and uid, with no token or device id. The reply is read as a user
        // of login type 4.
        new ApiRequest.ApiRequestBuilder("/user/center/bindWX").addParam("code", code)
                .addParam("uid", uid).build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.WeiXin, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    listener.onFailure(4, "wx bind response parse failed");
                }
            }
        });
    }

    /**
     * Sends the QQ access token, openid and uid. The reply is read as a user of login type 8, as
     * in qqLogin.
     */
    public static void bindQq(String accessToken, String openid, String uid, final ResultCallback<UUser> listener) {
        new ApiRequest.ApiRequestBuilder("/user/center/bindQQ").addParam("accessToken", accessToken).addParam("openid", openid)
                .addParam("uid", uid).build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.QQ, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    listener.onFailure(4, "wx bind response parse failed");
                }
            }
        });
    }

    /**
     * 密码重置接口
     *
     * @param phone
     * @param code
     * @param password
     * @param listener
     */
    public static void resetPassword(String phone, String code, String password, final ResultCallback listener) {
        // Sends the new password with the phone number and SMS code; as in bindPhone, success
        // carries no data.
        new ApiRequest.ApiRequestBuilder("/user/resetPassword")
                .addParam("password", password)
                .addParam("phoneNum", phone)
                .addParam("code", code)
                .build()
                .post(new JsonCallback() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        listener.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        listener.onSuccess(null);

                    }
                });
    }

    /**
     * TapTap绑定
     *
     * @param uid       用户id
     * @param openId    TapTap openId
     * @param tokenData TapTap Token Data
     * @param listener  监听器
     */
    public static void bindTapTap(String uid, String openId, String tokenData, final ResultCallback<UUser> listener) {
        // TapTap's openId goes out as openID and its token data as tokenData. The reply is read as
        // a user of login type 6.
        new ApiRequest.ApiRequestBuilder("/user/center/bindTapTap").addParam("uid", uid).addParam("openID", openId)
                .addParam("tokenData", tokenData).build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                UUser user = parseUser(Constants.LoginType.TapTap, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    listener.onFailure(4, "tap bind response parse failed");
                }
            }
        });
    }

    /**
     * TapTap登录
     *
     * @param deviceId  设备编号
     * @param openId    TapTap openId
     * @param tokenData TapTap Token data
     * @param listener  监听器
     */
    public static void tapLogin(String deviceId, String openId, String tokenData, final ResultCallback<UUser> listener) {
        // Takes the same TapTap parameters as bindTapTap, but sends the device id and sub-channel
        // id instead of a uid. Errors that carry a body are forwarded here, which bindTapTap does
        // not do.
        int channelId = GlobalConfig.getInstance().getSubChannel();
        new ApiRequest.ApiRequestBuilder("/user/tapLogin").addParam("deviceID", deviceId).addParam("openID", openId)
                .addParam("tokenData", tokenData).addParam("channelID", channelId + "").build().post(new JsonCallback() {
            @Override
            public void onError(int code, String errorMsg) {
                listener.onFailure(code, errorMsg);
            }

            @Override
            public void onErrorWithBody(int code, String errorMsg, JSONObject responseJson) {
                listener.onFailureWithResponse(code, errorMsg, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                // TapTap logins share login type 6 with bindTapTap.
                UUser user = parseUser(Constants.LoginType.TapTap, responseJson);
                if (user != null) {
                    listener.onSuccess(user);
                } else {
                    listener.onFailure(4, "tap login response parse failed");
                }
            }
        });
    }

}
