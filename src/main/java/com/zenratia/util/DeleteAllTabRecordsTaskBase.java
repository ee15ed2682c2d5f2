/*
 * Deletes all stored tab data on a background thread in three stages while a non-cancelable
 * progress dialog counts from 1 to 10: first the Realm file, then every row of raw_data, then
 * every row of tab_record and account_tab_info. Each of the two SQLite stages runs in its own
 * transaction. The Stats access counter is raised at the start and balanced in a finally block, so
 * the pair holds on every exit path.
 */
package com.zenratia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.db.MyRawDataSQLite;
import com.zenratia.realm.MyRawDataRealm;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * 全タブデータの削除
 */
public abstract class DeleteAllTabRecordsTaskBase extends MyAsyncTask<Void, Integer, Void> {

    final public Context mContext;
    /**
     * The steps 1 to 10 published by doInBackground map onto this maximum.
     */
    final public static int PROGRESS_MAX = 10;

    public DeleteAllTabRecordsTaskBase(Context context) {
        mContext = context;
    }

    @Override
    public void onPreExecute() {
        // mDialog is inherited; an existing dialog is reused as is.
        if( mDialog == null ) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Updating...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(PROGRESS_MAX);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    public Void doInBackground(Void... params) {

        final Context context = mContext;
        final long startTime = System.currentTimeMillis();

        // The counter increment inside this try is balanced by incClosedDBAccessCount in the
        // finally, even on the early return or an OutOfMemoryError.
        try {
            // Realm削除
            Stats.sDBAccessingCount++;
            publishProgress(1, PROGRESS_MAX);
            {
                MyRawDataRealm.deleteRealmFile(context);

                MyLog.logWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTime);
            }

            publishProgress(2, PROGRESS_MAX);
            {
                // 受信データを削除
                SQLiteDatabase dbw = MyRawDataSQLite.getWritableDatabaseWithRetry(context);
                // If the raw data database cannot be opened, the task ends at step 2 and leaves
                // the tab records untouched; the finally still runs.
                if( dbw == null ) {
                    return null;
                }
                MyDatabaseUtil.beginTransactionNonExclusive(dbw);
                try {
                    // A null where clause deletes every row and returns how many were removed.
                    long count = dbw.delete("raw_data", null, null);
                    MyLog.logInfo("deleted raw_data[" + count + "]");

                    publishProgress(3, PROGRESS_MAX);

                    dbw.setTransactionSuccessful();

                    publishProgress(4, PROGRESS_MAX);
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran; an exception
                    // from delete skips that call, so the deletion is rolled back.
                    dbw.endTransaction();
                }

                MyLog.logWithElapsedTime("delete raw_data db: [{elapsed}ms]", startTime);
            }

            publishProgress(5, PROGRESS_MAX);
            {
                // タブ記録を削除
                SQLiteDatabase dbw = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
                // A null tab database skips this stage silently, so progress stops at 5.
                if( dbw != null ) {
                    MyDatabaseUtil.beginTransactionNonExclusive(dbw);
                    try {
                        long count;

                        publishProgress(6, PROGRESS_MAX);
                        count = dbw.delete("tab_record", null, null);
                        MyLog.logInfo("deleted tab_record[" + count + "]");

                        publishProgress(7, PROGRESS_MAX);
                        count = dbw.delete("account_tab_info", null, null);
                        MyLog.logInfo("deleted account_tab_info[" + count + "]");

                        publishProgress(8, PROGRESS_MAX);
                        dbw.setTransactionSuccessful();

                        publishProgress(9, PROGRESS_MAX);
                    } finally {
                        dbw.endTransaction();
                    }
                    publishProgress(10, PROGRESS_MAX);

                    MyLog.logWithElapsedTime("realm, deleted [{elapsed}ms]", startTime);
                }
            }

        } catch( OutOfMemoryError oom ) {
            // Only OutOfMemoryError is caught; any other exception propagates after the finally.
            MyLog.i(oom);
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if(values.length >= 2) {
            // values: [進捗, 最大値]
            mDialog.setMax(values[1]);
            mDialog.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }

    /**
     * The dialog is closed whether or not every stage ran.
     */
    @Override
    public void onPostExecute(Void result) {
        myCloseProgressDialog();
        super.onPostExecute(result);
    }
}
