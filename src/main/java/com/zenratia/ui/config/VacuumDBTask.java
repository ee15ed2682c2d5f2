/*
 * Asks the user to confirm, then cleans the app's storage in the background. The cleanup deletes
 * every row of the SQLite raw_data table, removes old and unrelated Realm raw data, vacuums
 * SQLite, compacts the Realm file, and reports the size change of each store.
 * showVacuumDBTaskConfirmDialog builds the confirmation dialog, and its OK button starts a new
 * task. doInBackground publishes steps 1 to 5; onPreExecute opens a horizontal ProgressDialog with
 * max 5, so each step moves the bar one fifth. onPostExecute closes that dialog and shows the
 * result text, or shows nothing when doInBackground returned null.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.zenratia.DataManagementActivity;
import com.zenratia.R;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.realm.MyRawDataRealm;
import com.zenratia.realm.RawDataUtil;

import java.io.File;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

public class VacuumDBTask extends MyAsyncTask<Void, Integer, String> {
    public static void showVacuumDBTaskConfirmDialog(final Activity activity) {
        final AlertDialog.Builder frBuilder;
        final androidx.appcompat.app.AlertDialog.Builder acBuilder;
        // Exactly one of the two builders is non-null, chosen by MyAlertDialog.useFrameworkDialog,
        // so every later step tests frBuilder and calls the same setter on whichever builder
        // exists.
        if (MyAlertDialog.useFrameworkDialog) {
            frBuilder = new AlertDialog.Builder(activity);
            acBuilder = null;
        } else {
            frBuilder = null;
            acBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }
        if (frBuilder != null) {
            frBuilder.setTitle(R.string.config_vacuum_db);
        } else {
            acBuilder.setTitle(R.string.config_vacuum_db);
        }

        if (frBuilder != null) {
            frBuilder.setMessage(R.string.config_vacuum_db_confirm_message);
        } else {
            acBuilder.setMessage(R.string.config_vacuum_db_confirm_message);
        }

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DB掃除を実行
                new VacuumDBTask(activity)
                        .parallelExecute();
            }
        };
        if (frBuilder != null) {
            frBuilder.setPositiveButton(R.string.common_ok, onClickListener);
        } else {
            acBuilder.setPositiveButton(R.string.common_ok, onClickListener);
        }
        if (frBuilder != null) {
            // With a null listener, Cancel just closes the dialog and no task is created.
            frBuilder.setNegativeButton(R.string.common_cancel, null);
        } else {
            acBuilder.setNegativeButton(R.string.common_cancel, null);
        }
        final MyAlertDialog dialog;
        if (frBuilder != null) {
            dialog = new MyAlertDialog(frBuilder.create());
        } else {
            dialog = new MyAlertDialog(acBuilder.create());
        }
        dialog.show();
    }

    /**
     * コンテキスト
     */
    public final Context mContext;

    /**
     * The context serves the database calls, the progress dialog and the result dialog; when it is
     * a DataManagementActivity, the result dialog's OK button finishes it.
     */
    public VacuumDBTask(Context context) {
        mContext = context;
    }

    @Override
    public String doInBackground(Void... params) {

        //
        // DBを掃除
        //

        // dbを取得
        final long startTime = System.currentTimeMillis();
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        // Without a writable database nothing is cleaned and null is returned, so onPostExecute
        // only closes the progress dialog.
        if (db == null) {
            return null;
        }

        // DB掃除実行前の状況を取得しておく
        final long preFileSize = (new File(db.getPath())).length();

        publishProgress(1);

        // SQLiteキャッシュを削除
        int count = db.delete("raw_data", null, null);
        // Each logElapsed call in this method is given the one startTime taken before the database
        // was opened.
        MyLog.logElapsed("CacheDeleteTask: SQLite raw_data deleted [" + count + "] [{elapsed}ms]", startTime);

        publishProgress(2);

        // Realmキャッシュを削除
        final String message = RawDataUtil.doRemoveOldAndNotRelatedRawData(mContext, db);

        final String message1;
        // The Realm cleanup message heads the result only when TkConfig.splitTimeLogEnabled;
        // otherwise the result starts with Cleared.
        if (TkConfig.splitTimeLogEnabled) {
            message1 = message + "\n";
        } else {
            message1 = "";
        }
        MyLog.logElapsed("CacheDeleteTask: Realm raw_data deleted [{elapsed}ms]", startTime);

        publishProgress(3);

        // 圧縮
        MyDatabaseUtil.doVacuum(db);

        // 処理時間の出力
        MyLog.logElapsed("CacheDeleteTask: vacuum done [{elapsed}ms]", startTime);

        String resultMessage = message1 + "Cleared";
        {
            // 後処理後の状況を取得しておく
            final long postFileSize = (new File(db.getPath())).length();

            // SQLite
            final long byteSaved = preFileSize - postFileSize;
            resultMessage += "\n\n";
            // Sizes use integer division by 1024, so 1500 bytes shows as 1KB; 2048000 bytes before
            // and 1024000 after prints 2000KB -> 1000KB.
            resultMessage += "SQLite DB Size: " + (preFileSize/1024) + "KB -> " + (postFileSize/1024) + "KB\n";
            // The ratio is computed in double and truncated by the cast, so the example above
            // gives 50% reduced and a 33.9% saving prints 33%.
            resultMessage += "(" + (int)(byteSaved*100.0/preFileSize) + "% reduced)\n";
        }

        publishProgress(4);

        {
            // Realm
            long preFileSize1 = MyRawDataRealm.getRealmFileSize(mContext);
            // Realm size is read just before and after compactRealmFile, so the reported saving
            // covers only the compaction, not the earlier Realm raw-data removal.
            MyRawDataRealm.compactRealmFile(mContext);
            long postFileSize1 = MyRawDataRealm.getRealmFileSize(mContext);

            final long byteSaved = preFileSize1 - postFileSize1;
            resultMessage += "Realm DB Size: " + (preFileSize1/1024) + "KB -> " + (postFileSize1/1024) + "KB\n";
            resultMessage += "(" + (int)(byteSaved*100.0/preFileSize1) + "% reduced)\n";
        }

        publishProgress(5);

        return resultMessage;
    }

    @Override
    public void onPreExecute() {
        // mDialog is inherited, and a dialog is created only when none is set yet.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Cleaning...");

            // スタイル＆表示
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(5);
            mDialog.setIndeterminate(false);

            // Not cancelable, so the dialog stays until onPostExecute closes it.
            mDialog.setCancelable(false);

            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if (values.length >= 1) {
            // values[0] is the step number from 1 to 5 published by doInBackground.
            mDialog.setProgress(values[0]);
        }

        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(String result) {

        // The progress dialog is closed whether or not there is a result to show.
        myCloseProgressDialog();

        if (result != null) {

            final AlertDialog.Builder frBuilder;
            final androidx.appcompat.app.AlertDialog.Builder acBuilder;
            if (MyAlertDialog.useFrameworkDialog) {
                frBuilder = new AlertDialog.Builder(mContext);
                acBuilder = null;
            } else {
                frBuilder = null;
                acBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
            }

            // 結果表示
            if (frBuilder != null) {
                frBuilder.setMessage(result);
            } else {
                acBuilder.setMessage(result);
            }

            // Pressing OK after a cleanup started from the data management screen also leaves that
            // screen.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // データ管理画面なら閉じる
                    if (mContext instanceof DataManagementActivity) {
                        ((Activity) mContext).finish();
                    }
                }
            };
            if (frBuilder != null) {
                frBuilder.setPositiveButton(R.string.common_ok, onClickListener);
            } else {
                acBuilder.setPositiveButton(R.string.common_ok, onClickListener);
            }
            if (frBuilder != null) {
                frBuilder.show();
            } else {
                acBuilder.show();
            }
        }

        super.onPostExecute(result);
    }

}
