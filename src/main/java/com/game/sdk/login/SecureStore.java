/*
 * Stores string values encrypted in private SharedPreferences, using an AES-256 key that never
 * leaves Android Keystore. The static getString/putString facade forwards to the single
 * KeyStoreSecureStore backend. write encrypts with a fresh cipher-generated IV and saves
 * encodeEntry's two Base64Codec-encoded parts joined by a colon; read splits them again with
 * parseEntry and decrypts. Any read failure, such as a malformed entry, a missing or replaced key,
 * or a tag mismatch, deletes that entry and reports no record, so a broken value turns into an
 * empty one. The key is created lazily under a fixed alias on first use.
 */
package com.game.sdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.game.sdk.common.log.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 账号安全存储：委派到唯一后端 {@link #backend}（Android Keystore + AES/GCM）。
 * <p>
 * 落盘形态为 "iv:密文" 两段编码文本，存入 SharedPreferences；
 * 解密失败按"无记录"处理并擦除该条记录，不向调用方抛异常。
 */
public class SecureStore {

    /**
     * 安全存储后端契约。
     */
    public interface SecureStoreBackend {
        /** 读取并解密；无记录或解密失败返回 null（不抛异常）。 */
        String read(Context context, String key);

        /** 加密后覆盖写入；成功返回 true。 */
        boolean write(Context context, String key, String value);
    }

    /**
     * 唯一后端：{@link KeyStoreSecureStore}（Android Keystore + AES/GCM）。
     */
    private static SecureStoreBackend backend = new KeyStoreSecureStore();

    /**
     * 读取并解密；无记录返回空串。
     */
    public static String getString(Context context, String key) {
        // A null from the backend (no record, or a failed decrypt that was just erased) becomes
        // "", so callers cannot tell a missing entry from a stored empty value.
        String value = backend.read(context, key);
        return value == null ? "" : value;
    }

    /**
     * 加密后覆盖写入；成功返回 true。
     */
    public static boolean putString(Context context, String key, String value) {
        // The key is not checked here; the backend returns false for a null or empty key.
        return backend.write(context, key, value);
    }

    private static class KeyStoreSecureStore implements SecureStoreBackend {

        private static final String KEYSTORE = "AndroidKeyStore";
        /**
         * Every entry depends on the key under this alias: if that key is gone, getOrCreateKey
         * makes a new one, old entries fail their GCM check, and read erases them.
         */
        private static final String ALIAS = "xsdk_account_store_v1";
        private static final String PREFS = "xsdk_secure_store";

        private SharedPreferences prefs(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        /** 获取或创建 Keystore 内部 AES/GCM 密钥（key 永远不出 Keystore）。 */
        private Key getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            // The AndroidKeyStore provider must be loaded before lookup; it takes no stream, so
            // null is passed.
            keyStore.load(null);
            // No password is used for Keystore entries; null here means no key exists yet and one
            // is generated below.
            Key key = keyStore.getKey(ALIAS, null);
            if (key != null) {
                return key;
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            // Encryption is randomized by default, so Keystore picks the IV itself on encrypt;
            // this is why write never passes an IV and instead reads it back with getIV.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }

        @Override
        public String read(Context context, String key) {
            // A missing key and an empty stored string both take the no-record path.
            String stored = prefs(context).getString(key, "");
            if (TextUtils.isEmpty(stored)) {
                return null;
            }
            try {
                byte[][] parts = SecureStore.parseEntry(stored);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV comes from the entry's first part; the 128-bit tag length must match the
                // tag written on encrypt.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                        new GCMParameterSpec(128, parts[0]));
                // doFinal checks the GCM tag, so a tampered entry or one written under another key
                // throws here instead of returning garbage.
                byte[] plain = cipher.doFinal(parts[1]);
                return new String(plain, "UTF-8");
            } catch (Throwable e) {
                Log.w("XSDK",
                        "secure store read failed, treated as no record. key:" + key
                                + ";reason:" + e.getClass().getSimpleName());
                // The unreadable entry is deleted so that later reads return null at once and the
                // next write starts clean.
                remove(context, key);
                return null;
            }
        }

        @Override
        public boolean write(Context context, String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return false;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Each encryption gets a new random 12-byte IV, so writing the same value twice
                // stores different text.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
                byte[] iv = cipher.getIV();
                // parseEntry only accepts 12-byte IVs, so this check keeps every written entry
                // readable.
                if (iv == null || iv.length != 12) {
                    throw new IllegalStateException("unexpected iv length.");
                }
                // A null value is stored as an encrypted empty string and reads back as ""; GCM
                // output still carries the tag, so the ciphertext part is never empty and passes
                // parseEntry.
                byte[] cipherText = cipher.doFinal((value == null ? "" : value).getBytes("UTF-8"));
                SharedPreferences.Editor editor = prefs(context).edit();
                editor.putString(key, encodeEntry(iv, cipherText));
                // commit writes to disk synchronously, and its result is what the caller receives.
                return editor.commit();
            } catch (Throwable e) {
                Log.w("XSDK",
                        "secure store write failed, value dropped. key:" + key
                                + ";reason:" + e.getClass().getSimpleName());
                return false;
            }
        }

        /**
         * Called from read's failure path, so a broken entry is removed before read returns null.
         */
        public void remove(Context context, String key) {
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * parseEntry splits at the first colon, which works because encoded parts carry no colon.
     */
    static String encodeEntry(byte[] iv, byte[] cipherText) {
        return Base64Codec.encode(iv) + ":" + Base64Codec.encode(cipherText);
    }

    static byte[][] parseEntry(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("secure store value is empty.");
        }
        int separator = value.indexOf(":");
        // A result of -1 (no colon) or 0 means the IV part is missing; the last index means the
        // ciphertext part is missing. For example, "abc:" gives 3 == 4 - 1 and is rejected.
        if (separator <= 0 || separator == value.length() - 1) {
            throw new IllegalArgumentException("secure store value has no iv part.");
        }
        byte[] iv = Base64Codec.decode(value.substring(0, separator));
        byte[] cipherText = Base64Codec.decode(value.substring(separator + 1));
        // The 12-byte IV rule matches the check in write; an empty ciphertext cannot hold a GCM
        // tag.
        if (iv == null || iv.length != 12 || cipherText == null || cipherText.length == 0) {
            throw new IllegalArgumentException("secure store value is malformed.");
        }
        return new byte[][]{iv, cipherText};
    }

}
