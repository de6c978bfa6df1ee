/*
 * Stand-in for Unity's UnityPlayerActivity (not served by any registry here; a game's Unity export
 * supplies the real one); only the members this SDK calls or overrides. The lifecycle methods the
 * subclasses override are Activity's own. onCreate makes this the current Unity activity and passes
 * the "unity" command line extra through updateUnityCommandLineArguments, so a subclass can change
 * the engine's start-up arguments.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
    }
}
