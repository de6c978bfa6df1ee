/*
 * Static helpers for agreement consent: they build each agreement URL from the server and app id,
 * download an agreement and hash its bytes with SHA-256, and write or compare the stored consent
 * record. The record is JSON that maps each agreement URL to the hash seen when the user agreed.
 * consentMatches later checks freshly fetched hashes against it, so a change in any agreement's
 * bytes reads as a change.
 */
package com.xxx.sdk.privacy.agreement;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 协议相关静态工具：URL 构建、hash 拉取、同意记录的读写与比对。
 */
public final class AgreementHelper {

    public static final String TYPE_USER = "user";
    public static final String TYPE_PRIVACY = "privacy";
    public static final String KEY_CONSENT = "xsdk_privacy_consent";

    /** 当前 UTC 时间，ISO 8601 */
    private static String currentUtcTimestamp() {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. The
        // pattern gives seconds precision with a literal Z after formatting in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * 阻塞拉取，SHA-256 hash ，返回 16 进制。非 200 抛 {@link FetchException}；200 但正文为空
     * 抛 {@link FetchException}(空正文)。必须在后台线程调用。
     */
    public static String fetchAgreementHash(String url)
            throws FetchException, IOException, NoSuchAlgorithmException {

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Connecting and each blocking read are bounded by 10 s apiece, so the caller must be
            // a background thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, such as 404 or 503, becomes a FetchException carrying
                // that code, which ErrorClassifier treats as SERVER.
                throw new FetchException(code, false);
            }

            byte[] body = readAll(connection.getInputStream());
            if (body.length == 0) {
                // 200 但正文为空：带上空正文标记，按服务端问题处理。
                throw new FetchException(HttpURLConnection.HTTP_OK, true);
            }

            // The hash covers the raw body bytes, so any byte change in the served page, even
            // whitespace, changes the stored hash.
            return sha256Hex(body);
        } finally {
            if (connection != null) {
                // Disconnect runs on success and on every thrown path.
                connection.disconnect();
            }
        }
    }

    /** 由服务器地址与 appId 拼出指定类型的协议地址；任一为空返回空串。 */
    public static String buildAgreementUrl(String ugServer, String ugAppId, String type) {
        if (TextUtils.isEmpty(ugServer) || TextUtils.isEmpty(ugAppId)) {
            return "";
        }
        String server = ugServer.trim();
        // Example: server " S// " is trimmed to "S//" and stripped to "S"; with app id " 7 " and
        // type user the result is "S/agreement/7/user".
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/agreement/" + ugAppId.trim() + "/" + type;
    }

    /** 生成同意记录 JSON：{schema, acceptedAtUtc, hashes:{协议地址: hash}}；失败返回空串 */
    public static String buildConsentRecord(Map<String, String> hashes) {
        try {
            JSONObject record = new JSONObject();
            record.put("schema", 1);
            record.put("acceptedAtUtc", currentUtcTimestamp());
            // The map is copied into a HashMap, so key order is not kept in the JSON. A failure
            // returns an empty string, which the launcher reads as no consent on the next start.
            record.put("hashes", new JSONObject(new HashMap<String, String>(hashes)));
            return record.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String sha256Hex(byte[] bytes)
            throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            // Each signed byte gives two lowercase hex digits. Example: 0xA3 (value -93) shifted
            // right by 4 is -6, which masked with 0x0F gives 10, or 'a'; 0xA3 & 0x0F gives 3, or
            // '3'. So 32 hash bytes make 64 characters.
            builder.append(Character.forDigit((hash[i] >> 4) & 0x0F, 16));
            builder.append(Character.forDigit(hash[i] & 0x0F, 16));
        }
        return builder.toString();
    }

    /** 判断同意记录是否与当前拉取到的 hash 一致：schema 必须为 1 且每个地址的 hash 均相等。 */
    public static boolean consentMatches(String consentJson, Map<String, String> current) {
        // Empty current hashes never match, so an empty fetch result cannot confirm consent.
        if (TextUtils.isEmpty(consentJson) || current == null || current.isEmpty()) {
            return false;
        }
        try {
            JSONObject record = new JSONObject(consentJson);
            if (record.optInt("schema", 0) != 1) {
                return false;
            }
            JSONObject hashes = record.optJSONObject("hashes");
            if (hashes == null) {
                return false;
            }
            // Only the keys in current are checked, and saved entries for other URLs are ignored.
            // A URL missing from the record reads as an empty hash and mismatches, so a changed
            // server or app id counts as changed agreements.
            for (Map.Entry<String, String> entry : current.entrySet()) {
                String saved = hashes.optString(entry.getKey(), "");
                if (!entry.getValue().equals(saved)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Malformed JSON, or a null hash value in current, ends here as no match.
            return false;
        }
    }

    /** 读完整个流并关闭。 */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static byte[] readAll(InputStream in)
            throws IOException {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which stops the loop. The stream is closed
            // in finally even when a read throws.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
