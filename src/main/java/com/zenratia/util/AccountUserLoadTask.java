/*
 * Fetches the Mastodon account info for each selected account on a background thread, then passes
 * the list and a userId-to-Account map to the subclass. The constructor fixes the list,
 * doInBackground fills mUserMap, and the final onPostExecute forwards both to the abstract
 * callback.
 */
package com.zenratia.util;

import android.app.Activity;

import com.zenratia.AccountConfig;
import com.zenratia.AccountLoadTaskUtil;
import com.zenratia.TPAccount;
import com.miderix.mastodon4j.api.entity.Account;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.MyAsyncTask;

/**
 * 登録されているアカウントの情報を取得してHashMapインスタンスを生成するタスク
 */
public abstract class AccountUserLoadTask extends MyAsyncTask<Void, Void, Void> {
    public final Activity mActivity;

    /**
     * 対象のアカウント
     */
    public List<TPAccount> mSelectableAccounts;

    /**
     * Holds only accounts whose lookup returned non-null, so subclasses must handle userIds that
     * are missing.
     */
    public final HashMap<Long, Account> mUserMap = new HashMap<>();

    /**
     * constructor for callers
     *
     * @param selected_accounts null なら全アカウント
     */
    public AccountUserLoadTask(Activity activity, List<TPAccount> selected_accounts) {
        mActivity = activity;

        if (selected_accounts == null) {
            mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(activity);
        } else {
            mSelectableAccounts = selected_accounts;
        }

        // An empty list is swapped for the result of getAccountsAutoMakeIfNoAccount.
        if (mSelectableAccounts.size() == 0) {
            mSelectableAccounts = AccountConfig.getAccountsAutoMakeIfNoAccount(mActivity);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        final Activity activity = mActivity;

        // 登録されている全アカウントの情報を取得してHashMapにいれる
        for (final TPAccount account : mSelectableAccounts) {
            // Each account gets a client built from its own userId; whatever getMastodonClient
            // returns, including null, is passed straight to the loader.
            Account user = AccountLoadTaskUtil.loadMastodonAccountUser(
                    activity, AccountUtil.getMastodonClient(activity, account.userId), account.userId);
            if (user != null) {
                mUserMap.put(account.userId, user);
            }
        }

        return null;
    }

    @Override
    public final void onPostExecute(Void v) {
        super.onPostExecute(v);

        onPostExecute(mSelectableAccounts, mUserMap);
    }

    public abstract void onPostExecute(List<TPAccount> selectable_accounts, HashMap<Long, Account> user_map);

}
