/*
 * Stores the list of signed-in accounts as a JSON array string in shared preferences and keeps a
 * static parsed copy. getAccounts parses that array or returns the cached list. save serialises a
 * list, commits it and drops the cache, so the next shared read parses again.
 * getAccountsAutoMakeIfNoAccount seeds an empty list from the single-account Mastodon* preference
 * keys.
 */
package com.zenratia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfig {

    public static final String PREF_KEY_ACCOUNT_LIST = "AccountList";
    /**
     * This is the list that getAccountsShared returns, so a caller that adds or removes entries
     * changes it for every other shared reader until save sets it to null.
     */
    public static List<TPAccount> sAccountsCache;


    /**
     * The returned list is the cached list with the account appended, even though save has cleared
     * the cache by then. save runs even when nothing was added, writing an empty array.
     */
    public static List<TPAccount> getAccountsAutoMakeIfNoAccount(Activity activity) {

        MyLog.d("start");

        final List<TPAccount> accounts = getAccountsShared(activity);
        if(accounts.size() == 0) {
            // アカウントが1つもない
            MyLog.d("アカウントがないので現在のアカウントを追加する(移行処理)");

            // 現在のアカウントを追加
            final TPAccount account = getAccountFromPreferences(TPConfig.getSharedPreferences(activity));
            // 0 is the getLong default and means no account is stored; save and getAccounts drop
            // such entries too.
            if(account.userId != 0) {
                accounts.add(account);
            }

            save(accounts, activity);
        }

        return accounts;
    }

    /**
     * Missing string keys come back as null and a missing id as 0.
     */
    public static TPAccount getAccountFromPreferences(SharedPreferences sp) {

        final TPAccount account = new TPAccount();
        account.instanceName = sp.getString("MastodonInstanceName", null);
        account.userId = sp.getLong("MastodonUserId", 0);
        account.displayName = sp.getString("MastodonDisplayName", null);
        account.accessToken = sp.getString("MastodonAccessToken", null);
        return account;
    }

    public static List<TPAccount> getAccountsShared(Context context) {
        return getAccounts(context, false);
    }

    public static List<TPAccount> getAccountsWithNewInstance(Context context) {
        return getAccounts(context, true);
    }

    /**
     * With reloadFromDb true it always parses anew and leaves the cache untouched, so the caller
     * gets a private list it may change freely. With false it returns the cached list when there
     * is one, and otherwise stores the freshly parsed list as the cache.
     */
    public static List<TPAccount> getAccounts(Context context, boolean reloadFromDb) {
        if (!reloadFromDb && sAccountsCache != null) {
            MyLog.d("cache hit[" + sAccountsCache.size() + "]");
            return sAccountsCache;
        }

        final List<TPAccount> accounts = new ArrayList<>();
        // A missing key leaves the list empty, and that empty list is still cached on a shared
        // read.
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_ACCOUNT_LIST, null);
        if (s != null) {
            // JSON形式でパース
            try {
                final JSONArray jsonArray = new JSONArray(s);
                // The try is outside the loop. A bad entry or a missing userId stops parsing, and
                // the accounts read before it are kept.
                for (int i=0; i<jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final TPAccount account = new TPAccount();
                    account.instanceName = jsonObject.optString("instanceName", null);
                    account.userId = jsonObject.getLong("userId");
                    account.displayName = jsonObject.optString("displayName", null);
                    account.accessToken = jsonObject.optString("accessToken", null);
                    // Entries whose userId is 0 are skipped, and parsing continues with the next
                    // entry.
                    if(account.userId != 0) {
                        accounts.add(account);
                    }
                }

            } catch (JSONException e) {
                MyLog.i(e);
            }
        }

        if (!reloadFromDb) {
            sAccountsCache = accounts;
        }

        MyLog.d("no cache[" + accounts.size() + "]");
        for (TPAccount account : accounts) {
            MyLog.d(" [" + account.displayName + "]");
        }

        return accounts;
    }

    /**
     * Writes only accounts with a nonzero userId, in list order. When edit() returns null, nothing
     * is written and the cache is kept.
     */
    public static void save(List<TPAccount> accounts, Context context) {

        MyLog.d("start");

        final SharedPreferences.Editor e = TPConfig.getSharedPreferences(context).edit();
        if (e == null) {
            return;
        }

        final JSONArray jsonArray = new JSONArray();
        for (final TPAccount account : accounts) {
            final JSONObject jsonObject = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and optString's null default gives it back on read.
                jsonObject.put("instanceName", account.instanceName);
                jsonObject.put("userId", account.userId);
                jsonObject.put("displayName", account.displayName);
                jsonObject.put("accessToken", account.accessToken);

            } catch (JSONException e1) {
                // A failed put is only logged; the partly filled object is still added below if
                // its userId is nonzero.
                MyLog.i(e1);
            }

            if(account.userId != 0) {
                jsonArray.put(jsonObject);
            }
        }

        e.putString(PREF_KEY_ACCOUNT_LIST, jsonArray.toString());
        // commit writes synchronously, so the new string is stored before the cache is cleared and
        // a backup is requested.
        e.commit();

        // Clearing the cache forces the next getAccountsShared to parse the saved string; lists
        // handed out earlier keep their old contents.
        sAccountsCache = null;

        // 設定を更新されたらバックアップを取る
        TPConfig.setDataChangedBackupManager(context);

        MyLog.d("saved " + jsonArray.length() + " accounts");
    }
}
