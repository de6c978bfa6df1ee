/*
 * Download listener for the SDK's web views. A download link is not fetched in place; it is handed
 * to the system with ACTION_VIEW, so the browser or a matching app handles it.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.game.sdk.common.log.Log;

public class DownloadHandler implements DownloadListener {

    private final Context context;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.d("XSDK", "web download start. url:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The user center view may hold a wrapper or the application context, which can only
            // start an activity in a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("XSDK", "no app can open the download link");
        }
    }
}
