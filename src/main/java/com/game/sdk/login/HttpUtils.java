/*
 * Two HTTP helpers: readStream drains a response stream into one string, and buildQuery turns a
 * parameter map into a URL-encoded query string.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    public static String readStream(InputStream in) {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuffer resultBuffer = new StringBuffer();
        String tempLine;
        try {
            // Uses the platform default charset; readLine drops line breaks, so "a\nb" comes back
            // as "ab".
            inputStreamReader = new InputStreamReader(in);
            reader = new BufferedReader(inputStreamReader);
            while ((tempLine = reader.readLine()) != null) {
                resultBuffer.append(tempLine);
            }
            return resultBuffer.toString();
        } catch (IOException err) {
            Log.e("XSDK", "parseHttpResponse failed. read response stream failed.", err);
            return null;
        } finally {
            // Closing the reader also closes the wrapped stream, so the caller cannot reuse it; an
            // IOException while reading returns null rather than partial text.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException err) {
                    Log.e("XSDK", "parseHttpResponse failed. close response stream failed.", err);
                }
            }
        }
    }

    public static String buildQuery(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        if (params == null) {
            return null;
        }

        SafeStringBuilder query = new SafeStringBuilder();
        for (String key : params.keySet()) {
            String k = URLEncoder.encode(key, charset);
            // Null values become empty, so {q: "a b", t: null} yields "q=a+b&t="; pairs follow the
            // map's key iteration order, and a null map returns null.
            String v = params.get(key) != null ? URLEncoder.encode(params.get(key), charset) : "";
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(k).append("=").append(v);
        }
        return query.toString();
    }
}
