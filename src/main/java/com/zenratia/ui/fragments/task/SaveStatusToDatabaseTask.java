/*
 * Saves one batch of loaded statuses in the background in two passes, each on its own writable
 * database. After a short wait, it links every status id in the dump list to a tab row inside one
 * transaction and then stores the raw dumps. After a second wait, it upserts the distinct accounts
 * found in the status list in a separate transaction. Each pass raises Stats.sDBAccessingCount
 * only once it has a database, and reports the close through Stats.incClosedDBAccessCount in a
 * finally block.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.realm.RawDataUtil;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public class SaveStatusToDatabaseTask extends MyAsyncTask<Void, Void, Void> {

    public final Context mContext;
    public final ArrayList<StatusDumpInfo> mDumpInfoList;
    public final List<com.miderix.mastodon4j.api.entity.Status> mResult;
    public final String mTabKey;
    public final long mAccountId;

    /**
     * One status to persist: its id keys the tab record, and the whole list of these is handed to
     * RawDataUtil.saveRawData. Fields default to an empty string and zero.
     */
    public static class StatusDumpInfo {

        public String jsonText = "";
        public long id = 0;
    }

    /**
     * Both lists are kept by reference, so anything the caller adds before the background run is
     * saved too.
     */
    public SaveStatusToDatabaseTask(Context context, ArrayList<StatusDumpInfo> status_dump_info_list, List<com.miderix.mastodon4j.api.entity.Status> status_list, String tabKey, long accountId) {
        mContext = context;
        mDumpInfoList = status_dump_info_list;
        mResult = status_list;
        mTabKey = tabKey;
        mAccountId = accountId;
    }

    private void saveStatusDumpInfo() {

        long logStart = System.currentTimeMillis();

        // Status情報を保存する
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        // With no writable database, the tab records and raw data for this batch are dropped, but
        // execute still goes on to saveUserInfo.
        if (db == null) {
            return;
        }

        Stats.sDBAccessingCount++;

        final long tabid = MyDatabaseUtil.getTabIdOrCreate(db, mAccountId, mTabKey);
        // A tabid of -1 is only reported; the loop and the raw-data save below still run with -1
        // as the tab id.
        if (tabid == -1L) {
            MyLog.tReport("saveStatusDumpInfo: invalid tabid, accountId[" + mAccountId + "], tabKey[" + mTabKey + "]");
        }

        // 一括でトランザクションを共有する
        try {
            // One transaction covers the whole batch, so if any check or insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every record added
            // in this loop.
            MyDatabaseUtil.beginTransactionNonExclusive(db);

            for (StatusDumpInfo dump_info : mDumpInfoList) {


                // 未挿入の場合のみ保存する(重複を避ける)
                if (!MyDatabaseUtil.hasTabRecord(db, tabid, 0, dump_info.id)) {
                    MyLog.debugVerbose("MyDatabaseUtil.hasTabRecord: insert new record: tabid[" + tabid + "], status[" + dump_info.id + "]");

                    MyDatabaseUtil.addTabRecord(db, tabid, 0, dump_info.id, -1L, null);

                } else {
                    MyLog.debugVerbose("MyDatabaseUtil.hasTabRecord: already inserted: tabid[" + tabid + "], status[" + dump_info.id + "]");
                }
            }

            db.setTransactionSuccessful();

        } finally {
            try {
                // SQLite errors from ending the transaction, disk I/O included, are logged and
                // swallowed, so the close is still counted and, when the loop succeeded, raw data
                // is still saved.
                db.endTransaction();

            } catch (SQLiteDiskIOException e) {
                MyLog.i(e);

            } catch (SQLiteException ex) {
                MyLog.i(ex);
            }

            Stats.incClosedDBAccessCount();
        }

        // 生データを保存する
        RawDataUtil.saveRawData(mContext, tabid, mDumpInfoList);

        MyLog.logWithElapsedTime("TwitterLoadTask.saveToDatabase: SaveStatusToDatabaseTask: saved [" + mTabKey
                + "] tabid=[" + tabid
                + "] count=[" + mDumpInfoList.size() + "]"
                + " elapsed[{elapsed}ms]",
                logStart);
    }

    /**
     * Each status adds the author of its reblogged status (if any) before its own author, and an
     * account is queued only the first time its id appears. For example, [A reblogs B's post, B
     * posts] yields [B, A].
     */
    private void saveUserInfo() {

        long logStart = System.currentTimeMillis();

        // ユーザ情報を保存する(別トランザクション)
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db == null) {
            return;
        }

        Stats.sDBAccessingCount++;

        MyDatabaseUtil.beginTransactionNonExclusive(db);
        int inserted = 0;
        try {
            // ユーザ情報も保存する
            final ArrayList<Account> userList = new ArrayList<>();
            final HashSet<Long> userNameSet = new HashSet<>();
            for (com.miderix.mastodon4j.api.entity.Status status : mResult) {
                if (status.getReblog() != null) {
                    final Account reblogUser = status.getReblog().getAccount();
                    if (reblogUser != null) {
                        if (!userNameSet.contains(reblogUser.getId())) {
                            userNameSet.add(reblogUser.getId());
                            userList.add(reblogUser);
                        }
                    }
                }

                final Account user = status.getAccount();
                if (user != null) {
                    if (!userNameSet.contains(user.getId())) {
                        userNameSet.add(user.getId());
                        userList.add(user);
                    }
                }
            }

            // All accounts in the batch share one timestamp. inserted counts calls, not rows
            // actually changed.
            final long updatedAt = System.currentTimeMillis();
            for (Account user : userList) {
                MyDatabaseUtil.addUserInfoForUpdate(db, user, updatedAt);
                inserted++;
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();

            Stats.incClosedDBAccessCount();
        }

        MyLog.logWithElapsedTime("TwitterLoadTask.saveToDatabase: saveUserInfo: saved [" + mTabKey
                + "] inserted=[" + inserted + "records]"
                + " elapsed[{elapsed}ms]",
                logStart);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // 遅延させてから保存する
        execute(300, 200);
        return null;
    }

    /**
     * Both sleeps block the calling thread, so this must run off the UI thread, as doInBackground
     * does.
     */
    public void execute(long wait_before_save, long wait_after_save) {

        SystemClock.sleep(wait_before_save);
        saveStatusDumpInfo();

        SystemClock.sleep(wait_after_save);
        saveUserInfo();
    }

}
