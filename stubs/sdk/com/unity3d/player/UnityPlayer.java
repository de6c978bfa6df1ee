/*
 * Stand-in for Unity's UnityPlayer (not served by any registry here; a game's Unity export
 * supplies the real one); only the members this SDK calls. There is no Unity engine to deliver
 * to, so UnitySendMessage keeps each message, as {gameObject, method, message}, in sentMessages for
 * a run to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
