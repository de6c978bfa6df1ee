package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.login.AccountStore;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.SdkManager;
import com.ralriren.xsdk.unity.XsdkUnityBridge;
import com.xxx.sdk.GamePrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Test start of the Unity game: a fresh game process, and the launcher opening the game activity. */
public final class UnityGame {
    private UnityGame() {
    }

    /** Drops what a process keeps in statics, as a new process of the game would start. */
    public static void freshProcess() throws Exception {
        for (Field f : new Field[]{SdkManager.class.getDeclaredField("instance"),
                LoginManager.class.getDeclaredField("instance"),
                AccountStore.class.getDeclaredField("instance"), StoreUtils.class.getDeclaredField("prefs"),
                EfzUnityPlayerActivity.class.getDeclaredField("startup")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        for (Field f : XsdkUnityBridge.class.getDeclaredFields()) {
            if (f.getName().endsWith("Registered")) {
                f.setAccessible(true);
                f.set(null, false);
            }
        }
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
    }

    /** The launcher, with consent given on an earlier run (a record stands in if there is none), opens the game activity. */
    public static ActivityController<EfzUnityPlayerActivity> fromLauncher() {
        if (StoreUtils.getString(RuntimeEnvironment.getApplication(), "xsdk_privacy_consent").isEmpty()) {
            StoreUtils.putString(RuntimeEnvironment.getApplication(), "xsdk_privacy_consent", "{\"schema\":1}");
        }
        GamePrivacyActivity launcher = Robolectric.buildActivity(GamePrivacyActivity.class).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EfzUnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        return Robolectric.buildActivity(EfzUnityPlayerActivity.class, game);
    }
}
