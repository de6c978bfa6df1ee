/*
 * Every public call first runs the legacy-key migration, then reads or patches one of two
 * JSON-array uid sets in StoreUtils. Readers treat any failure, in migration or in parsing, as not
 * eligible or off, so a broken store disables silent auto login instead of enabling it. Writers go
 * through updateSet, which skips the write when nothing changed and deletes the key once the set
 * is empty.
 */
package com.game.sdk.login;

import android.app.Application;
import android.content.Context;

import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.StoreUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Per-uid auto login eligibility, stored as JSON arrays of uids.
 *
 * <p>Two independent keys are tracked per uid:
 * <ul>
 *   <li>{@link Keys#SUPPRESSED} -- a one-shot "do not auto login silently again" flag.</li>
 *   <li>{@link Keys#AUTO_LOGIN_OFF} -- the persistent account switch. Absent means on.</li>
 * </ul>
 *
 * <p>The legacy keys are migrated before every read or write.
 */
public final class AutoLoginPrefs {

  private static final class Keys {
    /** uids whose silent auto login is suppressed. */
    static final String SUPPRESSED = "ug.store.autoLogin.suppressed";
    /** uids with the user switch turned off. Absent => on. */
    static final String AUTO_LOGIN_OFF = "ug.store.autoLogin.off";
    /** Legacy single-uid key -- migrated into {@link #SUPPRESSED}, then removed. */
    static final String LEGACY_PENDING_CLEAR = "ug.store.token.pendingClear";
    /** Legacy global switch -- 0 migrates to {@link #AUTO_LOGIN_OFF}, then removed. */
    static final String LEGACY_AUTO_LOGIN = "ug.store.autoLogin";
  }

  /**
   * Only null and "" count as blank; a whitespace-only string is treated as a real uid.
   */
  private static boolean isBlank(String uid) {
    return uid == null || uid.length() == 0;
  }

  private static void removeMigratedKey(Context context, String key) {
    if (!StoreUtils.removeKey(context, key)) {
      // A failed remove only makes the migration run again on a later call.
      Log.w("XSDK", "remove a migrated legacy key did not reach the disk. key:" + key);
    }
  }

  /**
   * Read the array-of-uid string set under {@code key}. Returns an empty set when the key is
   * absent or blank. A corrupted (non-JSON) value throws {@link JSONException}.
   */
  private static Set<String> readSet(String key) throws JSONException {
    String stored = StoreUtils.getString(UGApplicationWrapper.getCurrApplication(), key);
    // A LinkedHashSet drops duplicate uids and keeps insertion order, so the stored array lists
    // each uid once in the order it was added.
    Set<String> uids = new LinkedHashSet<>();
    if (isBlank(stored)) {
      return uids;
    }
    JSONArray arr = new JSONArray(stored);
    for (int i = 0; i < arr.length(); i++) {
      uids.add(arr.getString(i));
    }
    return uids;
  }

  /**
   * Add ({@code present == true}) or remove ({@code present == false}) {@code uid} under
   * {@code key}. A corrupted value cannot be patched in place, so it is rebuilt from empty.
   * A set emptied by a removal is removed outright.
   */
  private static void updateSet(String key, String uid, boolean present) {
    if (isBlank(uid)) {
      return;
    }
    Set<String> uids;
    boolean rebuilt = false;
    try {
      uids = readSet(key);
    } catch (Exception e) {
      // A corrupted pref string is replaced, otherwise every later read would keep failing.
      Log.w("XSDK", "read an auto login set failed. it is rewritten from empty. key:" + key
              + "; reason:" + e.getClass().getSimpleName());
      uids = new LinkedHashSet<>();
      rebuilt = true;
    }
    // add returns false for a uid already present and remove returns false for one absent, so
    // suppressing the same uid twice writes only once.
    boolean changed = present ? uids.add(uid) : uids.remove(uid);
    // A rebuild from corrupted JSON persists even when nothing else changes, so the
    // garbage leaves the shared pref.
    if (!changed && !rebuilt) {
      return;
    }
    writeSet(key, uids);
  }

  /**
   * Returns true once nothing is left to migrate. The pending-clear uid is merged into the
   * suppressed set. A legacy switch of 0 puts every stored account's uid into the off set, while
   * any other stored value is simply dropped. Each legacy key is removed only after its target set
   * was written, so a failure leaves it for the next call. Example: a switch of 0 with accounts
   * "a" and "b" stores ["a","b"] under the off key.
   */
  private static boolean migrateLegacyKeys() {
    try {
      Context context = UGApplicationWrapper.getCurrApplication();
      // A legacy pending-clear uid is treated as suppressed.
      String legacyPendingClear = StoreUtils.getString(context, Keys.LEGACY_PENDING_CLEAR);
      if (!isBlank(legacyPendingClear)) {
        Set<String> uids = readSet(Keys.SUPPRESSED);
        uids.add(legacyPendingClear);
        if (!writeSet(Keys.SUPPRESSED, uids)) {
          // Keep the legacy key -- removing it after a failed write would lose the uid's
          // suppression flag for good.
          return false;
        }
        removeMigratedKey(context, Keys.LEGACY_PENDING_CLEAR);
      }
      // -1 is the fallback for an absent key, so any stored value leads to removal of the legacy
      // key.
      int legacyAutoLogin = StoreUtils.getInt(context, Keys.LEGACY_AUTO_LOGIN, -1);
      if (legacyAutoLogin != -1) {
        if (legacyAutoLogin == 0) {
          Set<String> uids = readSet(Keys.AUTO_LOGIN_OFF);
          for (AccountStore.Account account : AccountStore.getInstance().getAccounts()) {
            if (!isBlank(account.getUid())) {
              uids.add(account.getUid());
            }
          }
          if (!writeSet(Keys.AUTO_LOGIN_OFF, uids)) {
            return false;
          }
        }
        removeMigratedKey(context, Keys.LEGACY_AUTO_LOGIN);
      }
      return true;
    } catch (Exception e) {
      // Keep the legacy keys for a later call and report the failure to the caller.
      Log.w("XSDK", "migrate the legacy auto login keys failed. reason:"
              + e.getClass().getSimpleName());
      return false;
    }
  }

  private static boolean writeSet(String key, Set<String> uids) {
    boolean written;
    try {
      Application application = UGApplicationWrapper.getCurrApplication();
      // An empty set deletes the key rather than storing "[]", which readSet reads back as empty
      // anyway.
      if (uids.isEmpty()) {
        written = StoreUtils.removeKey(application, key);
      } else {
        written = StoreUtils.commitString(application, key, new JSONArray(uids).toString());
      }
    } catch (Exception e) {
      // A write that threw never reached the disk -- same result as a failed commit.
      Log.w("XSDK", "write an auto login set failed. key:" + key
              + "; reason:" + e.getClass().getSimpleName());
      return false;
    }
    if (!written) {
      Log.w("XSDK", "an auto login set did not reach the disk. key:" + key);
    }
    return written;
  }

  /**
   * Whether silent auto login may run for {@code account}: it holds a token AND its uid is in
   * neither the one-shot suppressed set nor the user-off set.
   *
   * <p>When the prefs cannot be read or the migration fails this returns {@code false}.
   */
  public static boolean isAutoLoginEligible(AccountStore.Account account) {
    // These checks need no store access: a null account, blank uid or token, or login type of 0 or
    // less is never eligible.
    if (account == null || isBlank(account.getUid()) || isBlank(account.getToken())
            || account.getLoginType() <= 0) {
      return false;
    }
    if (!migrateLegacyKeys()) {
      return false;
    }
    try {
      String uid = account.getUid();
      return !readSet(Keys.SUPPRESSED).contains(uid)
              && !readSet(Keys.AUTO_LOGIN_OFF).contains(uid);
    } catch (Exception e) {
      Log.w("XSDK", "read the auto login prefs failed. treated as not eligible. reason:"
              + e.getClass().getSimpleName());
      return false;
    }
  }

  /** Clear the one-shot flag for {@code uid}. */
  public static void unsuppress(String uid) {
    // The setters ignore the migration result and still patch their set, which readers will not
    // trust until migration succeeds.
    migrateLegacyKeys();
    updateSet(Keys.SUPPRESSED, uid, false);
  }

  /** Set the one-shot flag for {@code uid}. */
  public static void suppress(String uid) {
    migrateLegacyKeys();
    updateSet(Keys.SUPPRESSED, uid, true);
  }

  /** Persistent user switch. {@code enabled == false} turns auto login off for {@code uid}. */
  public static void setAutoLoginEnabled(String uid, boolean enabled) {
    migrateLegacyKeys();
    // enabled true removes the uid from the off set; false adds it.
    updateSet(Keys.AUTO_LOGIN_OFF, uid, !enabled);
  }

  /**
   * Clear both the one-shot flag and the switch flag for {@code uid}, returning it to the
   * default (auto login on).
   */
  public static void resetAutoLogin(String uid) {
    migrateLegacyKeys();
    // Two separate writes; if the second fails, the first one has still been persisted.
    updateSet(Keys.SUPPRESSED, uid, false);
    updateSet(Keys.AUTO_LOGIN_OFF, uid, false);
  }

  /**
   * Whether the user switch is on for {@code uid}, i.e. the uid is not in the user-off set.
   * Returns {@code false} when the prefs cannot be read or the migration fails.
   */
  public static boolean isAutoLoginOn(String uid) {
    // Unlike isAutoLoginEligible, a null or blank uid is not rejected; it reads as on unless that
    // value is in the off set.
    if (!migrateLegacyKeys()) {
      return false;
    }
    try {
      return !readSet(Keys.AUTO_LOGIN_OFF).contains(uid);
    } catch (Exception e) {
      Log.w("XSDK", "read the auto login off set failed. treated as off. reason:"
              + e.getClass().getSimpleName());
      return false;
    }
  }
}
