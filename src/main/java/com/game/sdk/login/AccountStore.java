/*
 * Keeps the accounts that have logged in on the device, keyed by uid, both in memory and in
 * SecureStore as a JSON array under the v1 key. The singleton loads that array once, when it is
 * created. Every change (save, remove, token invalidation) rewrites the whole array. The first
 * successful write lookup of the process also deletes the older unversioned key. Removing an
 * account also resets its auto-login state through AutoLoginPrefs. getAccounts returns a copy
 * sorted newest login first, and getLatestAccount takes its first entry.
 */
package com.game.sdk.login;

import android.app.Application;
import android.text.TextUtils;

import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.StoreUtils;
import com.game.sdk.data.UUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {

    private static AccountStore instance;

    /**
     * accountsKeyV1 is the key every read and write uses. accountsKey is only removed, by
     * removeLegacyAccounts.
     */
    private final String accountsKeyV1 = "ug.store.account.v1";
    private final String accountsKey = "ug.store.account";
    private final String phoneKey = "ug.store.phone";

    /**
     * Keyed by uid, so each uid has at most one entry.
     */
    private Map<String, Account> accounts;
    private boolean legacyAccountsRemoved = false;

    private AccountStore() {
        accounts = new HashMap<String, Account>();
        loadAccounts();
    }

    /**
     * A missing or empty stored string leaves the map empty. A parse error stops loading at the
     * bad element, but accounts read before it stay in the map.
     */
    private void loadAccounts() {
        Application application = UGApplicationWrapper.getCurrApplication();
        String accountsString = SecureStore.getString(application, accountsKeyV1);
        if (TextUtils.isEmpty(accountsString)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(accountsString);
            for (int i = 0; i < array.length(); i++) {
                Account account = new Account();
                account.fromJSON(array.getJSONObject(i));
                // If the stored array holds the same uid twice, the later entry wins.
                accounts.put(account.getUid(), account);
            }
        } catch (JSONException e) {
            Log.e("XSDK", "deserializeAccounts failed. stored accounts parse failed.", e);
        }
    }

    /**
     * Created on the first call. The constructor reads storage, so that first call does the disk
     * work.
     */
    public static AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    // Clears the legacy account store once per process.
    private void removeLegacyAccounts() {
        if (legacyAccountsRemoved) {
            return;
        }
        Application application = UGApplicationWrapper.getCurrApplication();
        if (application == null) return;
        // The flag is set only after an application is found. A call made before the application
        // exists therefore tries again on a later save.
        legacyAccountsRemoved = true;
        StoreUtils.removeNonEmpty(application, accountsKey);
    }

    /**
     * Rewrites the full map each time. An account that fails to serialize is left out of the
     * stored array but stays in memory. The method returns the SecureStore result, and the
     * legacy-key cleanup runs whether or not the write succeeded.
     */
    private boolean saveAccounts() {
        JSONArray jsonArray = new JSONArray();
        for (Account account : accounts.values()) {
            try {
                jsonArray.put(account.toJson());
            } catch (JSONException e) {
                Log.e("XSDK", "serializeAccounts failed. account to json failed.", e);
            }
        }
        boolean success = SecureStore.putString(UGApplicationWrapper.getCurrApplication(), accountsKeyV1, jsonArray.toString());
        removeLegacyAccounts();
        return success;
    }

    /**
     * The account is removed from memory first, then the store is written, then auto-login is
     * reset for that uid.
     */
    public void removeAccount(Account account) {
        accounts.remove(account.getUid());
        saveAccounts();
        AutoLoginPrefs.resetAutoLogin(account.getUid());
    }

    /**
     * Matches entries whose uid equals the given uid ignoring case and whose name equals name exactly.
     * name must be non-null whenever some uid can match, because it is only compared after the uid
     * test passes.
     */
    public void removeByNameAndUid(String name, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        List<String> uids = new ArrayList<>();
        for (Iterator<Map.Entry<String, Account>> it = accounts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Account> item = it.next();
            if (uid.equalsIgnoreCase(item.getValue().getUid()) && name.equals(item.getValue().getName())) {
                uids.add(item.getValue().getUid());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the entry set.
                it.remove();
            }
        }
        // The store is rewritten even when nothing matched.
        saveAccounts();
        for (String removedUid : uids) {
            AutoLoginPrefs.resetAutoLogin(removedUid);
        }
    }

    /**
     * Example: a uid stored with loginCount 3 is replaced by a new snapshot with count 4 and the
     * current time. A new uid starts at 1. Any exception is logged and the method returns false.
     */
    public boolean saveAccount(UUser user) {
        try {
            int loginCount = 1;
            if (accounts.containsKey(user.getUid())) {
                Account account = accounts.remove(user.getUid());
                if (account != null) {
                    loginCount = account.getLoginCount() + 1;
                }
            }
            accounts.put(user.getUid(), new Account(user, System.currentTimeMillis(), loginCount));
            saveAccounts();
            return true;
        } catch (Exception e) {
            Log.e("XSDK", "saveAccount failed." + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns false for an empty or unknown uid, or when the write fails. In the write-failure
     * case the token has already been cleared in memory.
     */
    public boolean invalidateToken(String uid) {
        if (uid == null || uid.length() == 0) {
            return false;
        }
        Account account = accounts.get(uid);
        if (account == null) {
            return false;
        }
        account.setToken("");
        if (!saveAccounts()) {
            Log.w("XSDK", "invalidate token did not reach the disk. uid:" + uid);
            return false;
        }
        return true;
    }

    public List<Account> getAccounts() {
        List<Account> accountList = new ArrayList<>(accounts.values());
        // Sorts by lastLoginTime, newest first. Example: times 100 and 200 put 200 first. The long
        // difference is reduced to 1, -1 or 0 rather than cast to int, so large gaps cannot
        // overflow.
        Collections.sort(accountList, new Comparator<Account>() {
            @Override
            public int compare(Account o1, Account o2) {
                long time = o2.lastLoginTime - o1.lastLoginTime;
                if (time == 0) {
                    return 0;
                } else if (time > 0) {
                    return 1;
                }
                return -1;
            }
        });
        return accountList;
    }

    /**
     * Matches on the stored display name ignoring case, not on uid. The store is rewritten even
     * when nothing matched.
     */
    public void removeByLoginName(String loginName) {

        if (TextUtils.isEmpty(loginName)) {
            return;
        }

        List<String> uids = new ArrayList<>();
        for (Iterator<Map.Entry<String, Account>> it = accounts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Account> item = it.next();
            if (loginName.equalsIgnoreCase(item.getValue().getName())) {
                uids.add(item.getValue().getUid());
                it.remove();
            }
        }
        saveAccounts();
        for (String uid : uids) {
            AutoLoginPrefs.resetAutoLogin(uid);
        }
    }


    /**
     * Returns the account with the newest lastLoginTime, or null when none are stored.
     */
    public Account getLatestAccount() {
        List<Account> accounts = getAccounts();
        if (accounts.size() > 0) {
            return accounts.get(0);
        }
        return null;
    }


    /**
     * The stored snapshot of one UUser. Its field names and JSON keys must stay in step between
     * toJson and fromJSON.
     */
    public static class Account {
        private String uid;
        private String name;
        private String token;
        private int accountType;
        private int loginType;
        private int loginCount = 0;
        private long lastLoginTime = 0;

        public Account() {
        }

        public Account(UUser user, long lastLoginTime, int loginCount) {
            this.uid = user.getUid();
            // Example: quickName "" and loginName "abc" give name "abc".
            this.name = TextUtils.isEmpty(user.getQuickName()) ? user.getLoginName() : user.getQuickName();
            this.token = user.getToken();
            this.accountType = user.getAccountType();
            this.loginType = user.getLoginType();
            this.lastLoginTime = lastLoginTime;
            this.loginCount = loginCount;
        }

        public long getLastLoginTime() {
            return lastLoginTime;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * Missing keys become "" or 0. The login count is read from "totalLoginCount", the same
         * key toJson writes.
         */
        public void fromJSON(JSONObject jsonObject) {
            this.uid = jsonObject.optString("uid");
            this.name = jsonObject.optString("name");
            this.token = jsonObject.optString("token");
            this.accountType = jsonObject.optInt("accountType");
            this.loginType = jsonObject.optInt("loginType", 0);
            this.loginCount = jsonObject.optInt("totalLoginCount");
            this.lastLoginTime = jsonObject.optLong("lastLoginTime");
        }

        public int getLoginType() {
            return loginType;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

        public int getLoginCount() {
            return loginCount;
        }

        public String getUid() {
            return uid;
        }

        /**
         * Only loginType 2 counts as a phone account.
         */
        public boolean isPhoneAccount() {
            return loginType == Constants.LoginType.Phone;
        }

        /**
         * Keys must match fromJSON exactly, or stored accounts lose those fields on the next load.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", this.uid);
            jsonObject.put("name", this.name);
            jsonObject.put("token", this.token);
            jsonObject.put("accountType", this.accountType);
            jsonObject.put("loginType", this.loginType);
            jsonObject.put("totalLoginCount", this.loginCount);
            jsonObject.put("lastLoginTime", this.lastLoginTime);
            return jsonObject;
        }
    }


}
