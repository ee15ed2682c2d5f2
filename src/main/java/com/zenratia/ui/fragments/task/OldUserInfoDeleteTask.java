/*
 * Deletes user_info rows that were last updated before a cutoff and were never mentioned
 * (last_mentioned_at=0), after a 3 second delay. AutoDeleteOldRecordsTask supplies the cutoff as
 * the updated_at of the 1001st newest row. Rows updated at or after the cutoff survive, and so
 * does any row with a mention time.
 */
package com.zenratia.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.ui.fragments.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * 古い user_info レコードを削除する処理。
 *
 * 数秒間待った後に処理する。
 */
public class OldUserInfoDeleteTask extends MyAsyncTask<Void, Void, Void> {

    // タスク削除状況確認用
    public WeakReference<TimelineFragment> mFragmentRef;

    /**
     * Exclusive bound: a row whose updated_at equals this value is kept.
     */
    public final long mLimitUpdatedAt;

    public OldUserInfoDeleteTask(TimelineFragment fragment, long limitUpdatedAt) {
        mFragmentRef = new WeakReference<>(fragment);
        mLimitUpdatedAt = limitUpdatedAt;
    }

    @Override
    public Void doInBackground(Void... params) {

        // 数秒間待った後に処理する
        SystemClock.sleep(3000);

        // タスク削除状況確認
        if (mFragmentRef.get() == null) {
            // The fragment was collected during the wait, so nothing is deleted.
            return null;
        }

        // 途中で activity が消えても動き続けないように注意
        final FragmentActivity activity = mFragmentRef.get().getActivity();
        // The fragment exists but has no activity, so there is no context to open the database
        // with.
        if (activity == null) {
            MyLog.b("OldUserInfoDeleteTask: abort");
            return null;
        }

        MyLog.b("OldUserInfoDeleteTask: start");

        final long t1 = System.currentTimeMillis();
        final SQLiteDatabase writableDB = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
        if (writableDB == null) {
            return null;
        }
        Stats.sDBAccessingCount++;
        try {
            // The returned row count is only logged. No exception is caught here, so SQLite errors
            // propagate after the finally block runs.
            final int deleted = writableDB.delete(
                    "user_info",
                    "updated_at < ? AND last_mentioned_at=0",
                    new String[]{"" + mLimitUpdatedAt});

            MyLog.c(" OldUserInfoDeleteTask: user_info deleted [" + deleted + "] [{elapsed}ms]", t1);

            MyLog.c("OldUserInfoDeleteTask: end [{elapsed}ms]", t1);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }
}
