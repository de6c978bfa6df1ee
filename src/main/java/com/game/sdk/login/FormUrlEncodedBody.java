/*
 * A request body that encodes a string map as application/x-www-form-urlencoded text through
 * HttpUtils.buildQuery, using UTF-8 unless another charset is given.
 */
package com.game.sdk.login;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class FormUrlEncodedBody extends TextBodyEntity {

  public FormUrlEncodedBody(Map<String, String> params) throws UnsupportedEncodingException {
    this(params, "UTF-8");
  }

  public FormUrlEncodedBody(Map<String, String> params, String charset) throws UnsupportedEncodingException {
    super(HttpUtils.buildQuery(params, charset),
            "application/x-www-form-urlencoded", charset);
  }

}
