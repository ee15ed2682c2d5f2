/*
 * Deletes one tab's tab_record rows whose did is below the fragment's last shown data id, then
 * prunes raw_data rows through RawDataUtil. It is started by
 * MastodonLoadTask.AutoDeleteOldRecordsTask and waits 3 seconds first. The last id is read after
 * the wait rather than taken from the caller.
 */
package com.zenratia.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.TimelineFragment;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * 古い tab_record レコードを削除する処理。
 *
 * 数秒間待った後に処理する。
 */
public class OldTabRecordDeleteTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * Held strongly, unlike the weak reference in the other cleanup tasks. The activity null check
     * after the sleep is what stops work on a detached fragment.
     */
    @NonNull
    public final TimelineFragment mFragment;
    public final int mTabRecordCount;
    public final long mTabId;

    public OldTabRecordDeleteTask(@NonNull TimelineFragment fragment, final int tabRecordCount, final long tabId) {
        mFragment = fragment;
        mTabRecordCount = tabRecordCount;
        mTabId = tabId;
    }

    @Override
    public Void doInBackground(Void... params) {

        // 数秒間待った後に処理する
        SystemClock.sleep(3000);

        // 途中で activity が消えても動き続けないように注意
        final FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            MyLog.b("OldTabRecordDeleteTask: abort");
            return null;
        }

        // このタブの表示済みの最後のデータID
        final long rIdToDelete = mFragment.getLastListViewItemDataId();
        // -1 marks no data or an invalid id, so nothing is deleted.
        if (rIdToDelete == -1) {
            // データなし、もしくは表示中ステータスIDに異常がある場合
            MyLog.g("OldTabRecordDeleteTask: no data or invalid id");
            return null;
        }

        MyLog.b("OldTabRecordDeleteTask: last data[" + rIdToDelete + "]");
        MyLog.b("OldTabRecordDeleteTask: start");

        final long t1 = System.currentTimeMillis();
        final SQLiteDatabase writableDB = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
        // Without a connection the task ends before the access counter is touched.
        if (writableDB == null) {
            return null;
        }
        Stats.sDBAccessingCount++;
        // Disk I/O and corruption errors are logged and swallowed. Other SQLite errors propagate
        // after the counter is closed out.
        try {
            // Uses the same tabid and did bounds as the count query in AutoDeleteOldRecordsTask,
            // but with the id read after the delay, so the deleted rows can differ from the rows
            // that were counted.
            writableDB.execSQL("DELETE FROM tab_record WHERE tabid=? AND did < ?", new Object[]{"" + mTabId, "" + rIdToDelete});

            MyLog.c(" OldTabRecordDeleteTask: tab_record deleted [{elapsed}ms]", t1);

            // ---- 不要な raw_data レコードを削除
            RawDataUtil.doRemoveOldAndNotRelatedRawData(activity, writableDB);
            MyLog.c(" OldTabRecordDeleteTask: raw_data deleted [{elapsed}ms]", t1);

            MyLog.c("OldTabRecordDeleteTask: end [{elapsed}ms]", t1);
        } catch (SQLiteDiskIOException | SQLiteDatabaseCorruptException e) {
            // ディスクI/Oエラー、DB破損
            MyLog.i(e);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }
}
