/*
 * Holds a request body as text that is encoded into bytes up front, and reports a matching content
 * type; writeTo sends those bytes unchanged and then flushes.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TextBodyEntity implements PostBody {

    private byte[] content;
    private String contentType;

    public TextBodyEntity(final String content, final String mimeType, final String charset)
        throws UnsupportedEncodingException {
        super();
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        }
        // Missing charset and MIME type both fall back, e.g. ("hi", null, null) stores UTF-8 bytes
        // with type "text/plain; charset=UTF-8"; an unknown charset throws here.
        this.content = content.getBytes(charset != null ? charset : "UTF-8");
        this.contentType = (mimeType != null ? mimeType : "text/plain") + "; charset=" + (charset != null ? charset
            : "UTF-8");
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(this.content);
        outstream.flush();
    }

    @Override
    public String toString() {
        String result = null;
        try {
            // Decodes as UTF-8 whatever charset was used for encoding, and returns null only if
            // UTF-8 is unavailable.
            result = new String(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("XSDK", "StringEntity.toString failed. utf-8 charset unsupported.", e);
        }
        return result;
    }
}
