/*
 * Loads a profile icon for each selected account on a background thread, then hands the account
 * list and a userId-to-Drawable map to the subclass. The constructor fixes the account list,
 * doInBackground fills mUserDrawable, and the final onPostExecute closes the progress dialog
 * before calling the abstract two-argument onPostExecute. The loading dialog is opened only when
 * the icon loader triggers a progress update.
 */
package com.zenratia.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.AccountConfig;
import com.zenratia.AccountLoadTaskUtil;
import com.zenratia.TPAccount;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;

/**
 * 登録されているアカウントのアイコンを取得してHashMapインスタンスを生成するタスク
 */
public abstract class AccountDrawableLoadTask extends MyAsyncTask<Void, Void, Void> {
    public final Activity mActivity;

    /**
     * Icon size in dip, used both by the loader and by the fallback icon; the two-argument
     * constructor passes 48.
     */
    public final int mIconSizeDip;

    /**
     * 対象のアカウント
     */
    public List<TPAccount> mSelectableAccounts;

    /**
     * Written only in doInBackground and read in onPostExecute; keyed by account userId, so two
     * accounts with the same userId keep the later icon.
     */
    public final HashMap<Long, Drawable> mUserDrawable = new HashMap<>();

    /**
     * constructor for callers
     *
     * @param selected_accounts null なら全アカウント
     */
    public AccountDrawableLoadTask(Activity activity, List<TPAccount> selected_accounts) {
        this(activity, selected_accounts, 48);
    }

    public AccountDrawableLoadTask(Activity activity, List<TPAccount> selected_accounts, int icon_size_dip) {
        mActivity = activity;

        if (selected_accounts == null) {
            mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(activity);
        } else {
            mSelectableAccounts = selected_accounts;
        }

        mIconSizeDip = icon_size_dip;

        // An empty list, whether passed in or loaded, is replaced by the result of
        // getAccountsAutoMakeIfNoAccount.
        if (mSelectableAccounts.size() == 0) {
            mSelectableAccounts = AccountConfig.getAccountsAutoMakeIfNoAccount(mActivity);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        final Activity activity = mActivity;

        // 登録されている全アカウントのアイコンを取得してHashMapにいれる
        for (final TPAccount account : mSelectableAccounts) {
            // The callback lets the loader call publishProgress, so the loader decides whether the
            // loading dialog appears at all.
            Drawable icon_drawable = AccountLoadTaskUtil.loadMastodonAccountIconDrawable(
                    activity, AccountUtil.getMastodonClient(activity, account.userId), account.userId, mIconSizeDip,
                    new Runnable() {
                        @Override
                        public void run() {
                            publishProgress();
                        }
                    });
            // A failed load still gets a map entry, so every userId in the list has a Drawable
            // when the subclass runs.
            if (icon_drawable == null) {
                // 失敗時は代替アイコン
                icon_drawable = IconUtil.createIconDrawable(activity, EntypoIcon.USER, mIconSizeDip);
            }
            mUserDrawable.put(account.userId, icon_drawable);
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Void... values) {
        // The dialog field is inherited; checking it keeps repeated progress updates from opening
        // a second dialog.
        super.onProgressUpdate(values);

        // まだダイアログを出していないなら出す
        if (mDialog == null) {
            //noinspection deprecation
            myShowProgressDialog(mActivity, "Loading...");
        }
    }

    @Override
    public final void onPostExecute(Void v) {
        super.onPostExecute(v);

        // Called even when no progress update ever opened a dialog, and always before the subclass
        // callback.
        myCloseProgressDialog();

        onPostExecute(mSelectableAccounts, mUserDrawable);
    }

    public abstract void onPostExecute(List<TPAccount> selectable_accounts, HashMap<Long, Drawable> user_drawables);
}
