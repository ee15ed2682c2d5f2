/*
 * Removes one account in the background. It first drops the account from the saved account list,
 * then deletes that account's tab records and tab info rows from the database in one transaction.
 * Afterwards it schedules an app restart one second later. The list match uses both user id and
 * instance name, while the database deletes match account_id against the user id alone.
 */
package com.zenratia.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenratia.AccountConfig;
import com.zenratia.Stats;
import com.zenratia.TPAccount;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.util.TPUtil;

import java.util.List;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * アカウント削除タスク
 *
 */
public class DeleteAccountTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * Account to remove; only its userId and instanceName are read.
     */
    public final TPAccount mAccount;

    // コンテキスト
    public final Context mContext;

    /**
     * コンストラクタ
     *
     * @param account アカウント情報
     * @param context コンテキスト
     */
    public DeleteAccountTask(TPAccount account, Context context) {
        mAccount = account;
        mContext = context;
    }

    @Override
    public Void doInBackground(Void... params) {

        MyLog.b("DeleteAccountTask: start");

        final long start = System.currentTimeMillis();

        // アカウントデータ群から削除
        List<TPAccount> accList = AccountConfig.getAccountsWithNewInstance(mContext);
        // The account with the target's userId on the target's instance is removed. If none
        // matches, the list is saved unchanged.
        for (int i = 0; i < accList.size(); ++i) {
            TPAccount acc = accList.get(i);
            if (acc.userId == mAccount.userId && TextUtils.equals(acc.instanceName, mAccount.instanceName)) {
                accList.remove(i);
                break;
            }
        }

        AccountConfig.save(accList, mContext);

        MyLog.c("DeleteAccountTask: accounts deleted. elapsed[{elapsed}ms]", start);

        // DBから削除
        Stats.sDBAccessingCount++;
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        MyDatabaseUtil.beginTransactionNonExclusive(db);
        // Assigned inside the try; if a delete throws, the exception leaves the method after the
        // finally block, so the log never reads them unassigned.
        final int tabRecordCount;
        final int accountTabInfoCount;
        try {
            // tab_record must be cleared first because its subquery finds tabids through
            // account_tab_info; deleting account_tab_info first would leave the subquery empty and
            // the records in place.
            tabRecordCount = db.delete("tab_record", "tabid IN (SELECT tabid FROM account_tab_info WHERE account_id=?)"
                            , new String[]{"" + mAccount.userId});

            accountTabInfoCount = db.delete("account_tab_info", "account_id=?", new String[]{"" + mAccount.userId});

            // Without this mark, endTransaction rolls back both deletes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }

        MyLog.c("DeleteAccountTask: deleted tab_record[" + tabRecordCount + "records], account_tab_info[" + accountTabInfoCount + "records] elapsed[{elapsed}ms]", start);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // 1秒後にアプリを再起動する
        TPUtil.doRestartAfter1Second(mContext);
    }
}
