/*
 * Holds mutable login-session data: account identifiers, a token, a numeric code, the parsed
 * LoginConfig, and an optional AuthInfo with real-name details. The state field is never null,
 * because both its initial value and setState fall back to LoginConfig.fromJson(null).
 */
package com.game.sdk.login;

public class LoginState {

    private String account = "";
    private String phone = "";
    private String email = "";
    private String token = "";
    private int code = 0;
    private LoginConfig state = LoginConfig.fromJson(null);
    private AuthInfo auth;

    public LoginConfig getState() {
        return state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setState(LoginConfig state) {
        // A null argument is replaced with the same fallback config as the initial value, so
        // callers of getState need no null check.
        this.state = state != null ? state : LoginConfig.fromJson(null);
    }

    public void setAuth(AuthInfo auth) {
        this.auth = auth;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns null until setAuth has been called.
     */
    public AuthInfo getAuth() {
        return auth;
    }

    /**
     * Real-name verification details. Every field is a reference or boxed type and stays null
     * until its setter runs.
     */
    public static final class AuthInfo {

        private String realName;
        private String idCard;
        private Integer verified;
        private Integer uid;

        public String getIdCard() {
            return idCard;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public Integer getUid() {
            return uid;
        }

        public void setUid(Integer uid) {
            this.uid = uid;
        }

        private String phone;

        public void setVerified(Integer verified) {
            this.verified = verified;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getPhone() {
            return phone;
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public String getRealName() {
            return realName;
        }

        public boolean isVerified() {
            // Only an explicit 1 counts as verified. A null value (never set) or any other value,
            // such as 0 or 2, returns false, and the null check prevents an unboxing
            // NullPointerException.
            return verified != null && verified == 1;
        }
    }
}
