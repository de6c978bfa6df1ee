/*
 * Builds a request signature. Parameters are sorted by key through a TreeMap, any key equal to
 * "sign" in any case is skipped, and each pair is written as key=value& with null values as empty;
 * then secretKey=<secret> is appended, and the text is hashed by Md5Util.md5 and upper-cased.
 * Example: {b:2, a:1, sign:x} with secret s hashes "a=1&b=2&secretKey=s".
 */
package com.game.sdk.login;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SignUtils {

    /**
     * 产生签名算法
     */
    public static String buildSignature(Map<String, String> maps, String secretKey) {
        Map<String, String> params = new TreeMap<>();//创建一个TreeMap存储键值对并根据key自动升序排序
        // TreeMap uses natural key order, so a null key in maps throws NullPointerException here.
        params.putAll(maps);
        StringBuilder content = new StringBuilder();//定义一个可变字符串，将所有参数拼接在一起；
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if ("sign".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            content.append(entry.getKey()).append("=").append(value == null ? "" : value).append("&");
        }
        content.append("secretKey=").append(secretKey);
        return Md5Util.md5(content.toString()).toUpperCase();
    }
}
