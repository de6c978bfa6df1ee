/*
 * Holds the details of a logged-in SDK account. It is filled either by the full constructor or by
 * buildFromJSON from a server JSON object. Integer flags for new account, binding and real-name
 * state become booleans that are true only for the value 1. quickName starts as a copy of
 * loginName. loginType, onlineInfo and hideFloatingView are never read from JSON and are set later
 * through setters.
 */
package com.game.sdk.data;

import com.game.sdk.login.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK登入用户账号详细信息。
 */
public class UUser {
    private String uid;
    private String name;
    private String loginName;
    private String quickName;
    private boolean newAccount;
    private String token;
    private boolean needBind;
    private boolean needRealName;
    private int accountType;
    private SessionInfo onlineInfo;
    private int loginType;
    private String password;
    private int age;
    private String wxOpenID;
    private boolean hideFloatingView = false;


    /**
     * Each int flag is true only when it equals 1, so 0, 2 or -1 all give false. accountType,
     * loginType and password are not set here and keep their defaults (0, 0, null).
     */
    public UUser(String uid, String name, String loginName, int newAccount,
                 int needBind, int needRealName, int age, String token, String wxOpenID) {
        super();
        this.uid = uid;
        this.name = name;
        this.loginName = loginName;
        this.quickName = loginName;
        this.newAccount = newAccount == 1;
        this.needBind = needBind == 1;
        this.needRealName = needRealName == 1;
        this.token = token;
        this.age = age;
        this.wxOpenID = wxOpenID;
    }

    /**
     * All fields keep their defaults (null, 0, false) until buildFromJSON or the setters fill
     * them.
     */
    public UUser() {
        super();

    }

    /**
     * 从JSONObject中获取用户的详细信息。
     *
     * @param json
     * @throws JSONException
     */
    public void buildFromJSON(JSONObject json) throws JSONException {

        // uid and name use getString, so JSONException is thrown when either is missing. If only
        // name is missing, uid has already been overwritten and every later field keeps its old
        // value.
        setUid(json.getString("uid"));
        setName(json.getString("name"));
        // A missing loginName becomes "", and the next step copies that value into quickName.
        setLoginName(json.optString("loginName", ""));
        // quickName不为空时，是需要优先使用此member来显示;
        setQuickName(getLoginName());
        // Example: newAccount absent or 0 gives false, and 1 gives true. needBind and needRealName
        // follow the same rule.
        setNewAccount(json.optInt("newAccount", 0));
        setNeedBind(json.optInt("needBind", 0));
        setNeedRealName(json.optInt("needRealName", 0));
        setAccountType(json.optInt("accountType", 0));
        setToken(json.optString("token", ""));
        setAge(json.optInt("age", 0));
        // optString without a default gives "" when the key is absent, so wxOpenID and password
        // are never null after this method.
        setWxOpenID(json.optString("wxOpenID"));
        setPassword(json.optString("password"));
    }

    public int getAccountType() {
        return accountType;
    }

    public int getAge() {
        return age;
    }

    /**
     * 获取用户登录名。
     *
     * @return
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @return 用户登录类型
     */
    public int getLoginType() {
        return loginType;
    }

    /**
     * 获取用户昵称。
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 获取当前账号绑定的在线信息
     *
     * @return
     */
    public SessionInfo getOnlineInfo() {
        return onlineInfo;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 获取用于UI显示的用户名称
     *
     * @return
     */
    public String getQuickName() {
        // Equals loginName after the constructor or buildFromJSON. AccountStore.Account falls back
        // to loginName when this is empty.
        return quickName;
    }

    public String getToken() {
        return token;
    }

    /**
     * 获取用户对于游戏的唯一标识。
     *
     * @return
     */
    public String getUid() {
        return uid;
    }

    public String getWxOpenID() {
        return wxOpenID;
    }

    public boolean isHideFloatingView() {
        return hideFloatingView;
    }

    /**
     * @return 用户是否仍需要绑定
     */
    public boolean isNeedBind() {
        return needBind;
    }

    /**
     * @return 是否需要实名认证
     */
    public boolean isNeedRealName() {
        return needRealName;
    }

    public boolean isNewAccount() {
        return newAccount;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setHideFloatingView(boolean hideFloatingView) {
        this.hideFloatingView = hideFloatingView;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The int overloads treat only 1 as true, the same as the constructor. The boolean overloads
     * store the value directly.
     */
    public void setNeedBind(int needBind) {
        this.needBind = needBind == 1;
    }

    public void setNeedBind(boolean needBind) {
        this.needBind = needBind;
    }

    public void setNeedRealName(int needRealName) {
        this.needRealName = needRealName == 1;
    }

    public void setNeedRealName(boolean needRealName) {
        this.needRealName = needRealName;
    }

    public void setNewAccount(int newAccount) {
        this.newAccount = newAccount == 1;
    }

    /**
     * 标记下当前账号所对应的在线信息
     **/
    public void setOnlineInfo(SessionInfo onlineInfo) {
        this.onlineInfo = onlineInfo;
    }


    /**
     * 记下用户当次的登录密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setQuickName(String quickName) {
        this.quickName = quickName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setWxOpenID(String wxOpenID) {
        this.wxOpenID = wxOpenID;
    }
}
