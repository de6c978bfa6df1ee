package com.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.game.sdk.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved accounts are AES-GCM sealed; every length reads back, a tampered entry reads as none. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    @Test
    public void valuesOfEveryLengthReadBackAndTamperedEntryIsDropped() {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        // Ciphertexts of 17, 18 and 19 bytes: Base64 with one, no and two padding characters.
        for (String value : new String[]{"a", "ab", "abc", "[{\"uid\":\"100001\",\"name\":\"玩家\"}]"}) {
            assertTrue(SecureStore.putString(app, "k", value));
            assertEquals(value, SecureStore.getString(app, "k"));
        }
        SharedPreferences prefs = app.getSharedPreferences("xsdk_secure_store", Context.MODE_PRIVATE);
        String sealed = prefs.getString("k", "");
        // The stored text has a prefix ending at the first colon; the character changed is the
        // first one after it.
        int body = sealed.indexOf(':') + 1;
        // A becomes B and anything else becomes A, so the character always changes.
        char flipped = sealed.charAt(body) == 'A' ? 'B' : 'A';
        prefs.edit().putString("k", sealed.substring(0, body) + flipped + sealed.substring(body + 1)).commit();
        assertEquals("", SecureStore.getString(app, "k"));
        // A failed read also deletes the key from the preferences.
        assertFalse(prefs.contains("k"));
    }
}
