/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as lowercase hex, or null for
 * null or blank input or a digest error.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * @des 摘要
 */
public class Md5Util {

    public static String md5(String data) {
        return digest(data, "MD5");
    }

    private static String digest(String originalData, String algorithm) {
        // Blank means empty after trim, so input made only of spaces also gives null; a blank
        // algorithm name falls back to MD5.
        if (originalData != null && originalData.trim().length() != 0) {
            if (algorithm == null || algorithm.trim().length() == 0) {
                algorithm = "MD5";
            }

            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                digest.reset();
                digest.update(originalData.getBytes(Charset.forName("UTF-8")));
                return toHex(digest.digest());
            } catch (Exception e) {
                Log.e("XSDK","encrypt failed. algorithm:" + algorithm, e);
                return null;
            }
        } else {
            return null;
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < digest.length; ++i) {
            // OR-ing with 0x100 forces three hex digits and substring keeps the last two, so byte
            // 0x0A becomes 0a rather than a.
            buf.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return buf.toString();
    }
}
