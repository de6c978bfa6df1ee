/*
 * Routes JavaScript alert() calls from a WebView to a JsDialogCallback, or confirms them at once
 * when no handler was given, so the page's script never waits on an unanswered alert.
 */
package com.game.sdk.login;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.game.sdk.common.log.Log;

public class JsAlertChromeClient extends WebChromeClient {

  private JsDialogCallback alertHandler;

  public JsAlertChromeClient(JsDialogCallback alertHandler) {
    super();
    this.alertHandler = alertHandler;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    Log.d("SimpleWCClient", "on js alert:" + message);
    if (alertHandler != null) {
      alertHandler.onJsDialog(message, result);
    } else {
      result.confirm();
    }
    return true;
  }
}
