/*
 * Default host Application. Forwards attachBaseContext, onCreate and onTerminate to
 * UGApplicationWrapper; a game with its own Application forwards the same three calls instead.
 */
package com.game.sdk.app;

import android.app.Application;
import android.content.Context;

public class UGApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UGApplicationWrapper.onAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UGApplicationWrapper.onCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        UGApplicationWrapper.onTerminate(this);
    }
}
