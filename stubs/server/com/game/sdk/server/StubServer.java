/*
 * Stand-in for the SDK's own account and pay server (ug.server.url), which cannot be had here. It
 * runs in-process on the JDK's HTTP server, bound to 127.0.0.1 on the port of ug.server.url in
 * src/main/assets/ug_dev.properties, and keeps all state in memory: users with their passwords,
 * tokens and bound identities, SMS codes, orders, coins and online sessions. Every API call is a
 * form POST whose sign is checked as ApiRequest/SignUtils make it (params sorted by key, "k=v&"
 * joined, "secretKey=<ug.app.key>" appended, MD5, upper case); the answer is {code, msg, data},
 * computed from the request. It also serves the agreement pages, the user centre page and the pay
 * pages its answers name. A run reads SMS codes from it (standing in for the phone), marks orders
 * paid (standing in for the pay provider), and changes its settings through the public methods.
 */
package com.game.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle. A GET is answered by pageAt as an HTML page, or 404. A POST
 * body is decoded by form and passed to api while holding the instance lock. api records the
 * params, checks appID and sign, and takes any failNext entry for the path before dispatching on
 * the path. Every public setting and state method synchronizes on the same instance, so a run can
 * change users, orders or switches between calls without racing the HTTP threads.
 */
public final class StubServer {

    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String appId;
    private final String appKey;
    private final String baseUrl;
    private final HttpServer http;
    private final ExecutorService executor;

    // ---- settings a run may change ----
    private final Map<String, Object> switches = new LinkedHashMap<>();
    private Map<String, Object> version;
    private final Map<Integer, Map<String, Object>> notices = new HashMap<>();
    private final Map<String, String> agreements = new HashMap<>();
    private String kefuQQ = "800800800";
    private String kefuWX = "game_kefu";
    private String kefuPhone = "400-000-0000";
    private int smsResendSecs = 60;
    private long fixedNow;

    // ---- state ----
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> identities = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, Object[]> failNext = new HashMap<>();
    private long nextUid = 100001;
    private long nextOrder = 1;
    private String lastOrderId;
    private final List<Map<String, Object>> payMethods = new ArrayList<>(Arrays.asList(
            obj("id", 1, "name", "支付宝", "method", "alipay"), obj("id", 3, "name", "微信支付", "method", "weixin")));
    private String payProvider = "direct";
    private String discount = "10";

    private static final class User {
        String uid, loginName, password, phone, token, wxOpenID, ticket;
        int accountType, age, removal, remainDays;
        boolean verified, guest;
        long coin, applyTime;
    }

    private static final class Order {
        String id, uid, productID, platformOrderID = "";
        long price, paidAt;
        int payType, status = 1;
    }

    /** Starts on the port of ug.server.url with ug.app.id and ug.app.key of ug_dev.properties. */
    public static StubServer start() throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/ug_dev.properties")) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        int port = URI.create(props.getProperty("ug.server.url").trim()).getPort();
        return start(port, props.getProperty("ug.app.id").trim(), props.getProperty("ug.app.key").trim());
    }

    public static StubServer start(int port, String appId, String appKey) throws IOException {
        return new StubServer(port, appId, appKey);
    }

    private StubServer(int port, String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        this.baseUrl = "http://127.0.0.1:" + port;
        // Login methods on; real-name and anti-addiction (g_idc_state), online reporting, phone
        // binding and sandbox pay off until a run sets them.
        Object[] defaults = {"g_login_normal_state", 1, "g_login_sms_state", 1, "g_login_phone_pwd_state", 1,
                "g_reg_normal_state", 1, "g_auto_register_state", 1, "g_main_login_ui_type", 2,
                "g_bind_state", 0, "g_login_type", "normal", "g_one_login_state", 1, "g_wxlogin_state", 1,
                "g_qq_login_state", 1, "g_apple_login_state", 0, "g_tap_login_state_new", 1,
                "g_tap_servers_url", "", "g_online_report_state", 0, "g_online_report_interval", 5,
                "g_account_remove_state", 1, "g_pay_state", 1, "g_coin_pay_state", 1, "g_pay_sandbox", 0,
                "g_idc_state", 0, "g_idc_limit_state", 1, "g_idc_login", 1, "g_idc_pay", 1,
                "g_idc_time_limit_state", 1, "g_floating_view", 1, "g_social_bind_state", 1,
                "g_gift_state", 0, "g_kefu_entry_state", 1};
        for (int i = 0; i < defaults.length; i += 2) {
            switches.put((String) defaults[i], defaults[i + 1]);
        }
        agreements.put("user", page("用户协议", "本协议约定您与游戏运营方之间的权利义务。"));
        agreements.put("privacy", page("隐私政策", "本政策说明我们如何收集、使用和保护您的个人信息。"));
        agreements.put("minor_prevent", page("未成年人防沉迷规则", "未成年人仅可在规定时段进行游戏。"));
        agreements.put("minor_strict", page("未成年人充值限制", "未满8周岁不可充值，8至18周岁按月限额。"));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:port, the value of ug.server.url. */
    public String url() {
        return baseUrl;
    }

    // ---------- settings ----------

    /** Sets a g_* switch of the init/config answer (an Integer, or a String for g_login_type). */
    public synchronized void setSwitch(String key, Object value) {
        switches.put(key, value);
    }

    /** The version object of the init answer; there is none until this is called. */
    public synchronized void setVersion(int versionCode, String versionName, String url, boolean force, String desc) {
        version = obj("versionCode", versionCode, "versionName", versionName, "url", url,
                "forceUpdate", force ? 1 : 0, "versionDesc", desc);
    }

    /** The notice /user/message answers for posType (1 init, 2 login, 3 pay); a null title removes it. */
    public synchronized void setNotice(int posType, String title, String content) {
        if (title == null) {
            notices.remove(posType);
        } else {
            notices.put(posType, obj("title", title, "content", content));
        }
    }

    /** Customer-service contacts of /user/kefu; kefuQQ also goes into the init answer. */
    public synchronized void setKefu(String qq, String wx, String phone) {
        kefuQQ = qq;
        kefuWX = wx;
        kefuPhone = phone;
    }

    /** The body of GET /agreement/{appId}/{type} (user, privacy, minor_prevent, minor_strict). */
    public synchronized void setAgreement(String type, String html) {
        agreements.put(type, html);
    }

    public synchronized void setSmsResendSecs(int secs) {
        smsResendSecs = secs;
    }

    /** Fixes the server's clock (epoch ms) for resend intervals, ages and play times; 0 = real time. */
    public synchronized void setNow(long epochMillis) {
        fixedNow = epochMillis;
    }

    public synchronized long now() {
        return fixedNow != 0 ? fixedNow : Clock.systemUTC().millis();
    }

    /** The next signed call to path is answered {code, msg} instead of its own answer. */
    public synchronized void failNext(String path, int code, String msg) {
        failNext.put(path, new Object[]{code, msg});
    }

    /** Adds a method to the /order/payInfo list (id = payType, method = icon key); alipay 1 and weixin 3 are there. */
    public synchronized void addPayMethod(int id, String name, String method) {
        payMethods.add(obj("id", id, "name", name, "method", method));
    }

    /** The discount /order/payInfo answers ("10" until set). */
    public synchronized void setDiscount(String discount) {
        this.discount = discount;
    }

    /** The payProvider /order/create answers ("direct" until set); "mihua" answers a {payUrl, redirectUrl} page. */
    public synchronized void setPayProvider(String provider) {
        payProvider = provider;
    }

    // ---------- state a run reads or changes ----------

    /** The last SMS code sent to the phone, for any purpose; null if none. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** Adds a user that logs in with username (and phone, if not null) and password; returns its uid. */
    public synchronized String addUser(String username, String password, String phone) {
        User u = newUser(1, username);
        u.password = password;
        u.phone = phone;
        return u.uid;
    }

    /** The uid of the user with this login name or phone, or null. */
    public synchronized String uidOf(String loginNameOrPhone) {
        User u = byLogin(loginNameOrPhone);
        return u == null ? null : u.uid;
    }

    /** Puts the account in its removal cooling-off period: logins answer 16 with a ticket. */
    public synchronized void markRemovalPending(String uid, int remainDays) {
        User u = users.get(uid);
        u.removal = 1;
        u.remainDays = remainDays;
        u.applyTime = now();
        u.ticket = hex(16);
    }

    /** The account's removal is being processed: logins answer 17. */
    public synchronized void markRemovalProcessing(String uid) {
        users.get(uid).removal = 2;
    }

    /** Drops the user's token, so the next call with it answers code 2. */
    public synchronized void expireToken(String uid) {
        users.get(uid).token = null;
    }

    public synchronized String token(String uid) {
        return users.get(uid).token;
    }

    /** The age recorded by /user/idCardVerify (0 before). */
    public synchronized int age(String uid) {
        return users.get(uid).age;
    }

    public synchronized void setCoin(String uid, long coin) {
        users.get(uid).coin = coin;
    }

    public synchronized long coin(String uid) {
        return users.get(uid).coin;
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** Stands in for the user centre page's own backend: a coin top-up order of price cents; returns its id. */
    public synchronized String addTopUpOrder(String uid, long price) {
        Order o = new Order();
        o.id = "CO" + (nextOrder++) + hex(4);
        o.uid = uid;
        o.price = price;
        orders.put(o.id, o);
        lastOrderId = o.id;
        return o.id;
    }

    /** Stands in for the pay provider's notification: the order becomes paid (status 3). */
    public synchronized void markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        o.status = 3;
        o.paidAt = now();
        o.platformOrderID = "P" + o.id;
    }

    /** The params of every request received on path, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                String html = pageAt(path);
                send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? "not found" : html);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer;
            synchronized (this) {
                answer = api(path, form(new String(body, StandardCharsets.UTF_8)));
            }
            send(ex, answer == null ? 404 : 200, "application/json; charset=UTF-8",
                    answer == null ? "not found" : answer);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String pageAt(String path) {
        String[] parts = path.split("/");
        if (parts.length == 4 && "agreement".equals(parts[1]) && appId.equals(parts[2])) {
            return agreements.get(parts[3]);
        }
        if ("/usercenter".equals(path)) {
            return page("用户中心", "账号与安全、实名认证、客服。");
        }
        if (path.startsWith("/pay/")) {
            return page("支付", "订单支付页。");
        }
        return null;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    // ---------- API ----------

    private String api(String path, Map<String, String> p) {
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
        if (!appId.equals(p.get("appID"))) {
            return answer(1, "unknown appID", null);
        }
        if (!sign(p, appKey).equals(p.get("sign"))) {
            return answer(1, "sign error", null);
        }
        Object[] fail = failNext.remove(path);
        if (fail != null) {
            return answer((Integer) fail[0], (String) fail[1], null);
        }
        String phone = p.get("phoneNum");
        User u;
        switch (path) {
            case "/user/device/init":
            case "/user/device/config":
                return ok(deviceConfig(p));

            // ---- logins and registration ----
            case "/user/silentLogin":
                return identityLogin("device:" + p.get("deviceID"), 3, "guest", null);
            case "/user/autoLogin":
                u = authed(p);
                return u == null ? tokenInvalid() : login(u, false, false);
            case "/user/login":
                u = byLogin(p.get("username"));
                if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
                    return answer(1, "用户名或密码错误", null);
                }
                return login(u, false, true);
            case "/user/registerWithName":
                if (empty(p.get("username")) || empty(p.get("password"))) {
                    return answer(1, "用户名和密码不能为空", null);
                }
                if (byLogin(p.get("username")) != null) {
                    return answer(1, "用户名已存在", null);
                }
                u = newUser(1, p.get("username"));
                u.password = p.get("password");
                return login(u, true, true);
            case "/user/autoRegister":
                u = newUser(1, null);
                u.password = hex(4);
                u.guest = true;
                return login(u, true, true);
            case "/user/loginWithPhone":
            case "/user/loginPhoneWithoutRegister":
                u = byLogin(phone);
                if (u == null && path.endsWith("WithoutRegister")) {
                    return answer(1, "该手机号未注册", null);
                }
                if (!checkCode(phone, "login", p.get("code"))) {
                    return answer(1, "验证码错误或已过期", null);
                }
                boolean created = u == null;
                if (created) {
                    u = newUser(2, phone);
                    u.phone = phone;
                }
                return login(u, created, true);
            case "/user/loginWithPhonePwd":
                u = byLogin(phone);
                if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
                    return answer(1, "手机号或密码错误", null);
                }
                return login(u, false, true);
            case "/user/oneLogin":
                return empty(p.get("token")) ? answer(1, "token为空", null)
                        : identityLogin("one:" + p.get("token"), 2, "phone", null);
            case "/user/wxLogin":
                return empty(p.get("code")) ? answer(1, "code为空", null)
                        : identityLogin("wx:" + p.get("code"), 4, "wx", "o" + p.get("code"));
            case "/user/qqLogin":
                return empty(p.get("openid")) || empty(p.get("accessToken")) ? answer(1, "QQ授权无效", null)
                        : identityLogin("qq:" + p.get("openid"), 8, "qq", null);
            case "/user/tapLogin":
                return empty(p.get("openID")) || empty(p.get("tokenData")) ? answer(1, "TapTap授权无效", null)
                        : identityLogin("tap:" + p.get("openID"), 6, "tap", null);
            case "/user/revokeRemovalAndLogin":
                u = null;
                for (User each : users.values()) {
                    if (each.ticket != null && each.ticket.equals(p.get("ticket"))) {
                        u = each;
                    }
                }
                if (u == null) {
                    return answer(1, "凭证无效", null);
                }
                if (u.removal == 1) {
                    u.removal = 0;
                    u.ticket = null;
                }
                return login(u, false, true);

            // ---- SMS and phone ----
            case "/user/smsCode":
                return smsCode(phone, p.get("purpose"));
            case "/user/bind":
                u = authed(p);
                if (u == null) {
                    return tokenInvalid();
                }
                User holder = byLogin(phone);
                if (holder != null && holder != u) {
                    return answer(1, "该手机号已绑定其他账号", null);
                }
                if (!checkCode(phone, "bind", p.get("code"))) {
                    return answer(1, "验证码错误或已过期", null);
                }
                u.phone = phone;
                return ok(null);
            case "/user/resetPassword":
                u = byLogin(phone);
                if (u == null) {
                    return answer(1, "该手机号未注册", null);
                }
                if (!checkCode(phone, "reset", p.get("code"))) {
                    return answer(1, "验证码错误或已过期", null);
                }
                u.password = p.get("password");
                return ok(null);

            // ---- user centre binds (uid only, as the client sends them) ----
            case "/user/center/bindWX":
                return bind(p.get("uid"), "wx:" + p.get("code"), p.get("code"));
            case "/user/center/bindQQ":
                return bind(p.get("uid"), "qq:" + p.get("openid"), p.get("accessToken"));
            case "/user/center/bindTapTap":
                return bind(p.get("uid"), "tap:" + p.get("openID"), p.get("tokenData"));

            // ---- real name, limits, online time, roles ----
            case "/user/idCardVerify":
                u = authed(p);
                if (u == null) {
                    return tokenInvalid();
                }
                int age = ageOf(p.get("idCard"));
                if (age < 0 || empty(p.get("name"))) {
                    return answer(1, "身份信息不正确", null);
                }
                u.age = age;
                u.verified = true;
                return ok(obj("limitState", limit(u).get("limitState")));
            case "/user/limit/query":
                u = authed(p);
                return u == null ? tokenInvalid() : ok(limit(u));
            case "/user/online/start":
                u = authed(p);
                if (u == null) {
                    return tokenInvalid();
                }
                String sessionID = hex(8);
                sessions.put(sessionID, u.uid);
                return ok(session(sessionID, u));
            case "/user/online/update":
            case "/user/online/stop":
                u = authed(p);
                if (u == null) {
                    return tokenInvalid();
                }
                if (!u.uid.equals(sessions.get(p.get("sessionID")))) {
                    return answer(1, "会话不存在", null);
                }
                if (path.endsWith("stop")) {
                    sessions.remove(p.get("sessionID"));
                }
                return ok(session(p.get("sessionID"), u));
            case "/user/role/upload":
                return authed(p) == null ? tokenInvalid() : ok(null);

            // ---- notices and customer service ----
            case "/user/message":
                return ok(notices.get((int) num(p.get("posType"))));
            case "/user/kefu":
                return ok(obj("kefuQQ", kefuQQ, "kefuWX", kefuWX, "kefuPhone", kefuPhone));

            // ---- orders ----
            case "/order/payInfo":
                u = users.get(p.get("uid"));
                if (u == null) {
                    return answer(1, "用户不存在", null);
                }
                return ok(obj("coin", u.coin, "discount", discount, "methods", payMethods));
            case "/order/create":
                return createOrder(p);
            case "/order/query":
            case "/user/center/coin/status":
                Order o = orders.get(p.get("orderID"));
                if (o == null || !o.uid.equals(p.get("uid"))) {
                    return answer(1, "订单不存在", null);
                }
                return ok(obj("orderID", o.id, "platformOrderID", o.platformOrderID, "status", o.status));
            default:
                return null;
        }
    }

    private Map<String, Object> deviceConfig(Map<String, String> p) {
        Map<String, Object> data = obj("kefuQQ", kefuQQ, "userCenterURL", baseUrl + "/usercenter",
                "userProtocolURL", baseUrl + "/agreement/" + appId + "/user",
                "privacyProtocolURL", baseUrl + "/agreement/" + appId + "/privacy",
                "channelID", (int) num(p.get("channelID")), "config", new LinkedHashMap<>(switches));
        if (version != null) {
            data.put("version", version);
        }
        return data;
    }

    private User newUser(int accountType, String loginName) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.accountType = accountType;
        u.loginName = loginName != null ? loginName : "g" + u.uid;
        users.put(u.uid, u);
        return u;
    }

    private User byLogin(String loginNameOrPhone) {
        for (User u : users.values()) {
            if (loginNameOrPhone != null
                    && (loginNameOrPhone.equals(u.loginName) || loginNameOrPhone.equals(u.phone))) {
                return u;
            }
        }
        return null;
    }

    /** The user whose current token the request carries, or null. */
    private User authed(Map<String, String> p) {
        User u = users.get(p.get("uid"));
        return u != null && u.token != null && u.token.equals(p.get("token")) ? u : null;
    }

    private String tokenInvalid() {
        return answer(2, "登录已失效，请重新登录", null);
    }

    /** A user in removal answers 16 or 17; others get the user, with a fresh token if newToken. */
    private String login(User u, boolean created, boolean newToken) {
        if (u.removal == 1) {
            return answer(16, "账号处于注销冷静期", obj("ticket", u.ticket, "applyTime", u.applyTime,
                    "remainDays", u.remainDays));
        }
        if (u.removal == 2) {
            return answer(17, "账号注销处理中", null);
        }
        if (newToken) {
            u.token = hex(16);
        }
        Map<String, Object> data = obj("uid", u.uid, "name", u.loginName, "loginName", u.loginName,
                "newAccount", created ? 1 : 0, "needBind", u.phone == null ? 1 : 0,
                "needRealName", u.verified ? 0 : 1, "accountType", u.accountType, "token", u.token,
                "age", u.age, "wxOpenID", u.wxOpenID == null ? "" : u.wxOpenID);
        if (created && u.guest) {
            data.put("password", u.password);
        }
        return ok(data);
    }

    /** Each distinct third-party or device identity maps to one user, made on its first login. */
    private String identityLogin(String identity, int accountType, String prefix, String wxOpenID) {
        User u = identities.get(identity);
        boolean created = u == null;
        if (created) {
            u = newUser(accountType, null);
            u.loginName = prefix + u.uid;
            u.wxOpenID = wxOpenID;
            identities.put(identity, u);
        }
        return login(u, created, true);
    }

    private String bind(String uid, String identity, String credential) {
        User u = users.get(uid);
        if (u == null) {
            return answer(1, "用户不存在", null);
        }
        if (empty(credential) || identity.endsWith(":null")) {
            return answer(1, "授权无效", null);
        }
        User holder = identities.get(identity);
        if (holder != null && holder != u) {
            return answer(1, "该账号已绑定其他用户", null);
        }
        identities.put(identity, u);
        if (identity.startsWith("wx:")) {
            u.wxOpenID = "o" + credential;
        }
        return login(u, false, false);
    }

    private String smsCode(String phone, String purpose) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return answer(1, "手机号格式不正确", null);
        }
        if ("reset".equals(purpose) && byLogin(phone) == null) {
            return answer(1, "该手机号未注册", null);
        }
        String[] sent = smsCodes.get(phone + "|" + purpose);
        long elapsed = sent == null ? Long.MAX_VALUE : now() - Long.parseLong(sent[1]);
        if (elapsed < smsResendSecs * 1000L) {
            return answer(23, "验证码发送过于频繁", obj("resendLeftSecs", (int) ((smsResendSecs * 1000L - elapsed + 999) / 1000)));
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone + "|" + purpose, new String[]{code, String.valueOf(now())});
        lastSms.put(phone, code);
        return ok(obj("resendLeftSecs", smsResendSecs));
    }

    /** A code is good for 5 minutes and one use, for the purpose it was sent for. */
    private boolean checkCode(String phone, String purpose, String code) {
        String[] sent = smsCodes.get(phone + "|" + purpose);
        if (sent == null || !sent[0].equals(code) || now() - Long.parseLong(sent[1]) > 300_000L) {
            return false;
        }
        smsCodes.remove(phone + "|" + purpose);
        return true;
    }

    /** Age from the birth date in the id number (18 digits: yyyyMMdd at 6; 15: yyMMdd in 19xx); -1 if bad. */
    private int ageOf(String idCard) {
        String birth;
        if (idCard != null && idCard.matches("\\d{17}[\\dXx]")) {
            birth = idCard.substring(6, 14);
        } else if (idCard != null && idCard.matches("\\d{15}")) {
            birth = "19" + idCard.substring(6, 12);
        } else {
            return -1;
        }
        try {
            LocalDate born = LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
            LocalDate today = Instant.ofEpochMilli(now()).atZone(CHINA).toLocalDate();
            return born.isAfter(today) ? -1 : Period.between(born, today).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Minors (under 18, or not verified) may play only on Friday, Saturday and Sunday from 20:00 to
     * 21:00 China time; limitLeftTimeSecs counts down to the end of that hour.
     */
    private Map<String, Object> limit(User u) {
        ZonedDateTime t = Instant.ofEpochMilli(now()).atZone(CHINA);
        int limitState = 0;
        long left = 0;
        if (u.age < 18) {
            ZonedDateTime end = t.with(LocalTime.of(21, 0));
            boolean playDay = t.getDayOfWeek() == DayOfWeek.FRIDAY || t.getDayOfWeek() == DayOfWeek.SATURDAY
                    || t.getDayOfWeek() == DayOfWeek.SUNDAY;
            if (playDay && t.getHour() == 20) {
                left = (end.toInstant().toEpochMilli() - t.toInstant().toEpochMilli()) / 1000;
            } else {
                limitState = 1;
            }
        }
        long monthTotal = 0;
        for (Order o : orders.values()) {
            ZonedDateTime paid = Instant.ofEpochMilli(o.paidAt).atZone(CHINA);
            if (o.uid.equals(u.uid) && o.status == 3 && paid.getYear() == t.getYear()
                    && paid.getMonth() == t.getMonth()) {
                monthTotal += o.price;
            }
        }
        // holiday is always 0, and the window above only counts Friday to Sunday, so a statutory
        // holiday on another weekday is treated as a closed day. China's play-time rules for
        // minors also open the 20:00 hour on statutory holidays.
        return obj("limitState", limitState, "limitLeftTimeSecs", left, "holiday", 0, "monthTotalPay", monthTotal);
    }

    private Map<String, Object> session(String sessionID, User u) {
        return obj("sessionID", sessionID, "uid", Long.parseLong(u.uid), "currTimeStamp", now() / 1000);
    }

    /**
     * Coins (10 cents each) are taken at once; an order they cover whole is paid at once, as
     * payType 4 (coin). A payType 4 order with no coin share takes the whole price, rounded up.
     */
    private String createOrder(Map<String, String> p) {
        User u = users.get(p.get("uid"));
        if (u == null) {
            return answer(1, "用户不存在", null);
        }
        long price = num(p.get("price"));
        long coins = num(p.get("costCoinNum"));
        boolean coinOrder = num(p.get("payType")) == 4 && coins == 0;
        if (coinOrder) {
            coins = (price + 9) / 10;
        }
        if (price <= 0 || empty(p.get("productID"))) {
            return answer(1, "订单参数不正确", null);
        }
        if (coins > u.coin) {
            return answer(1, "余额不足", null);
        }
        u.coin -= coins;
        Order o = new Order();
        o.id = "SO" + (nextOrder++) + hex(4);
        o.uid = u.uid;
        o.price = price;
        o.productID = p.get("productID");
        o.payType = (int) num(p.get("payType"));
        orders.put(o.id, o);
        lastOrderId = o.id;
        if (coinOrder || num(p.get("costPrice")) >= price) {
            markOrderPaid(o.id);
        }
        String payPage = baseUrl + "/pay/page?orderID=" + o.id;
        String orderData;
        switch ("mihua".equals(payProvider) ? -1 : o.payType) {
            case -1:
                orderData = json(obj("payUrl", payPage, "redirectUrl", baseUrl + "/pay/done"));
                break;
            case 1:
                // This Alipay order string is plain key=value text with no app_id or sign.
                // Alipay's app pay SDK only accepts an order string that the merchant has signed,
                // so it is only for a client that reads orderData and does not pay with it.
                orderData = "out_trade_no=" + o.id + "&total_amount=" + price / 100.0 + "&subject=" + o.productID;
                break;
            case 3:
                // The appId and partnerId are fixed, prepayId is built from the order id, and sign
                // is random bytes computed over no field. In WeChat Pay's app flow, the prepayId
                // is issued by WeChat and the sign is computed over appid, partnerid, prepayid,
                // package, noncestr and timestamp, so these values cannot open a real WeChat
                // payment.
                orderData = json(obj("appId", "wx0000000000000001", "partnerId", "1900000001", "prepayId", "wx" + o.id,
                        "packageValue", "Sign=WXPay", "nonceStr", hex(8), "timestamp", String.valueOf(now() / 1000),
                        "sign", hex(16)));
                break;
            case 6:
                orderData = json(obj("webUrl", payPage, "referUrl", baseUrl, "redirectUrl", baseUrl + "/pay/done"));
                break;
            case 7:
                orderData = "<form action=\"" + payPage + "\" method=\"get\"><input type=\"hidden\" name=\"orderID\" value=\""
                        + o.id + "\"></form><script>document.forms[0].submit();</script>";
                break;
            case 8:
                orderData = json(obj("webUrl", payPage));
                break;
            default:
                orderData = "";
        }
        return ok(obj("orderID", o.id, "productID", o.productID, "realProductID", o.productID,
                "orderData", orderData, "payType", o.status == 3 ? 4 : o.payType, "payProvider", payProvider));
    }

    // ---------- helpers ----------

    /** The client's signature: sorted params without sign, "k=v&" joined, secretKey appended, MD5, upper case. */
    static String sign(Map<String, String> params, String key) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equalsIgnoreCase(e.getKey())) {
                content.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
            }
        }
        content.append("secretKey=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String ok(Object data) {
        return answer(0, "success", data);
    }

    private static String answer(int code, String msg, Object data) {
        return json(obj("code", code, "msg", msg, "data", data));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Writes maps, lists, numbers, booleans, strings and null; non-ASCII is escaped as \\uXXXX. */
    private static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (v instanceof List) {
            for (Object item : (List<?>) v) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
