/*
 * Contract for a request body: it reports its content type and writes its bytes to an output
 * stream.
 */
package com.game.sdk.login;

import java.io.IOException;
import java.io.OutputStream;

public interface PostBody {
    String getContentType();

    void writeTo(OutputStream outputStream) throws IOException;
}
