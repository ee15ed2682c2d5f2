/*
 * Removes aged app cache data in the background. It deletes icon image files and prefixed cache
 * files older than 259200 seconds (72 hours) and html/txt/json files under the app's data files
 * directory. When external-storage write permission is granted, it also clears files left in a
 * legacy directory. Finally it removes old mytweet_/favorite_ tab rows from the database.
 * doInBackground runs these steps in a fixed order with one shared start time for its elapsed-time
 * logs, then stores the run time in seconds under LastAutoCacheDeleteTime. deleteOldTabData is
 * public and static, so it can also run alone with any Context, and it keeps tabs used by the
 * current home pane layout.
 */
package com.zenratia.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.zenratia.C;
import com.zenratia.PaneInfo;
import com.zenratia.PaneInfoFactory;
import com.zenratia.Stats;
import com.zenratia.TPConfig;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.util.StorageUtil;
import com.zenratia.util.TPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import permissions.dispatcher.PermissionUtils;

/**
 * 自動キャッシュクリア処理タスク
 *
 */
@SuppressLint("CommitPrefEdits")
public class AutoCacheDeleteTask extends MyAsyncTask<Void, Void, Void> {

    /**
     * Context used for storage paths, the permission check, the database and preferences
     * throughout the task.
     */
    public final Context mContext;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AutoCacheDeleteTask(Context context) {
        mContext = context;
    }

    /**
     * Deletes tab_record and account_tab_info rows for mytweet_ and favorite_ tabs of the current
     * account created more than 259200000 ms (the same 72 hours) ago, except tabs in the home pane
     * layout. Candidate ids are collected first and excluded ids second, and all deletes run in
     * one transaction, so a failure part way leaves none of them committed.
     */
    public static void deleteOldTabData(Context context) {
        // DBから削除
        final long start = System.currentTimeMillis();

        // Paired with incClosedDBAccessCount in the finally block, so each open is counted as
        // closed even when a step throws.
        Stats.sDBAccessingCount++;
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        MyDatabaseUtil.beginTransactionNonExclusive(db);
        try {
            // 削除対象タブを抽出
            final ArrayList<Long> tabIdList = new ArrayList<>();
            final SharedPreferences preferences = TPConfig.getSharedPreferences(context);

            // With no stored account id this is 0, so only rows with account_id 0 and the home
            // layout key ending in _0 are used.
            final long accountId = preferences.getLong("MastodonUserId", 0L);

            // created_at is compared with now minus 259200000 ms; e.g. at now = 1,000,000,000 the
            // cutoff is 740,800,000, so a tab created at 740,000,000 is selected.
            @SuppressLint("Recycle")
            final Cursor cur = db.rawQuery(
                    "SELECT tabid FROM account_tab_info WHERE (tab_key LIKE 'mytweet_%' OR tab_key LIKE 'favorite_%') AND created_at < ? AND account_id=?"
                    , new String[]{
                            "" + (System.currentTimeMillis() - 259200000L)
                            , "" + accountId
                    });
            // The loop is bounded by getCount, so an empty result adds nothing and never reads
            // column 0.
            cur.moveToFirst();
            final int count = cur.getCount();
            tabIdList.ensureCapacity(count);
            MyLog.b("deleteOldTabData: found tabid count [" + count + "]");
            for (int i = 0; i < count; ++i) {
                final long tabid = cur.getLong(0);
                tabIdList.add(tabid);
                MyLog.b(" deleteOldTabData: tabid [" + tabid + "]");

                cur.moveToNext();
            }
            cur.close();

            // 除外タブを追加
            final HashSet<Long> withoutTabIdSet = new HashSet<>();

            // Home pane layout is stored as JSON per account; when it is absent no tab is excluded
            // and every selected tab is deleted.
            final String paneInfoJson = preferences.getString("HomePaneinfoJson_" + accountId, null);
            if (paneInfoJson != null) {
                final ArrayList<PaneInfo> paneList = new ArrayList<>();
                PaneInfoFactory.loadFromJson(paneList, paneInfoJson);

                for (PaneInfo paneInfo : paneList) {
                    final String tabKey = paneInfo.getTabKey();
                    if (tabKey == null) {
                        continue;
                    }

                    // Only non-negative ids go into the exclusion set; the log line below still
                    // prints whatever id was returned.
                    final long tabId = MyDatabaseUtil.getTabId(db, accountId, tabKey);
                    if (tabId >= 0) {
                        withoutTabIdSet.add(tabId);
                    }

                    MyLog.b(" ホームタブ tabid[" + tabId + "][" + paneInfo.getDefaultPageTitle(context) + "]");
                }
            }

            // 削除対象でループ
            int totalTabRecordCount = 0;
            int totalAccountTabInfoCount = 0;
            // A tab both old enough and on the home layout is skipped, so its records and info row
            // survive.
            for (long tabId : tabIdList) {
                // 除外タブかどうかを判定
                if (withoutTabIdSet.contains(tabId)) {
                    MyLog.b("deleteOldTabData: ホームタブに含まれるので削除しない [" + tabId + "]");
                    continue;
                }

                {
                    // Each delete returns the number of rows removed; the sums are used only for
                    // the log below.
                    final int tabRecordCount = db.delete("tab_record", "tabid=?", new String[]{"" + tabId});
                    totalTabRecordCount += tabRecordCount;
                }

                {
                    int accountTabInfoCount = db.delete("account_tab_info", "tabid=?", new String[]{"" + tabId});
                    totalAccountTabInfoCount += accountTabInfoCount;
                }
            }
            MyLog.b("deleteOldTabData: deleted tab_record[" + totalTabRecordCount + "], account_tab_info[" + totalAccountTabInfoCount + "]");

            // Without this mark, endTransaction rolls back every delete made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }
        MyLog.c("deleteOldTabData: done [{elapsed}ms]", start);
    }

    @Override
    public Void doInBackground(Void... params) {

        // Shared by every step's elapsed-time log and also passed to deleteFiles as its current
        // time in milliseconds.
        final long start = System.currentTimeMillis();

        // 内部ストレージの外部画像キャッシュディレクトリ
        SystemClock.sleep(500);
        {
            final File cacheDir = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(mContext);

            // Only icon_ files last modified more than 259200 seconds ago are removed, with a 1 ms
            // pause after each removal attempt.
            int count = CacheDeleteTaskUtil.deleteImageCacheFiles(cacheDir, 259200L, true);

            MyLog.p("[{elapsed}ms] auto delete(1): external image files deleted[" + count + "]", start);
        }

        // 内部ストレージの外部キャッシュディレクトリ
        {
            final File cacheDir = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(mContext);

            // Only names starting with one of C.AUTO_CACHE_DELETE_FILE_PREFIXES and older than
            // 259200 seconds are removed.
            int count = CacheDeleteTaskUtil.deleteOtherCacheFiles(cacheDir, 259200L, true);

            MyLog.p("[{elapsed}ms] auto delete(2): external files deleted[" + count + "]", start);
        }

        // 以前の内部ストレージディレクトリに残った外部画像キャッシュディレクトリの削除
        // 旧フォルダのクリーンアップのため、WRITE_EXTERNAL_STORAGEを許可済みの場合にのみクリーンアップ処理を行う
        if (PermissionUtils.hasSelfPermissions(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deleteOldVersionInternalStorageDirectoryFiles(start);
        }


        // 内部ストレージの内部ディレクトリ( dataDir/files/ )
        try {
            // Any Throwable from the walk is logged and swallowed, so the database cleanup and
            // timestamp save still run.
            final String path = mContext.getApplicationInfo().dataDir + "/files/";
            deleteFiles(start, path);

            MyLog.p("[{elapsed}ms] auto delete(3): internal files deleted", start);
        } catch (Throwable e) {
            MyLog.i(e);
        }

        // DBから削除
        deleteOldTabData(mContext);

        // Without preferences the run ends here and no last-run time is recorded.
        SharedPreferences preferences = TPConfig.getSharedPreferences(mContext);
        if (preferences == null) {
            return null;
        }

        SharedPreferences.Editor prefsEditor = preferences.edit();
        // 最終処理時刻を保存
        prefsEditor.putLong("LastAutoCacheDeleteTime", System.currentTimeMillis() / 1000);
        // The stored value is in seconds (milliseconds divided by 1000), so any comparison with it
        // must use the same unit.
        TPUtil.doSharedPreferencesEditorApplyOrCommit(prefsEditor);

        MyLog.p("[{elapsed}ms] auto delete: done", start);

        return null;
    }

    /**
     * Clears the legacy directory in two passes. First, every icon_ file in its image subdirectory
     * is deleted regardless of age, and then the subdirectory itself. Second, files directly in
     * the legacy directory are deleted without an age check if they start with a known cache
     * prefix or end in .html, .txt or .json. start is used only for logs.
     */
    private void deleteOldVersionInternalStorageDirectoryFiles(long start) {
        MyLog.q("以前の内部ストレージディレクトリの外部画像ファイル、外部汎用ファイルの削除");
        {
            // 内部ストレージ直下に残ったImageディレクトリの削除
            final File legacyDirPath = StorageUtil.getInternalStorageClassicTwitPaneDirectoryAsFile(mContext);
            final File imageDir = new File(legacyDirPath, "image");
            if (imageDir.exists()) {
                // With 0, a file survives only if it was modified less than one second ago,
                // because age is counted in whole seconds.
                int count = CacheDeleteTaskUtil.deleteImageCacheFiles(imageDir, 0, true);
                // File.delete on a directory succeeds only when it is empty, so any remaining
                // non-icon file keeps it; success adds one to the logged count.
                boolean result = imageDir.delete();
                if (result) { ++count; }

                MyLog.p("[{elapsed}ms] old external image files deleted[" + count + "]", start);
            }
        }

        {
            // 内部ストレージ直下に残った旧ディレクトリ内の画像や汎用ファイルの削除
            final File legacyDirPath = StorageUtil.getInternalStorageClassicTwitPaneDirectoryAsFile(mContext);
            int count = 0;
            try {

                // listFiles returns null when the path is not a readable directory, which the
                // check below treats as nothing to delete.
                final File[] lst = legacyDirPath.listFiles();
                if (lst != null && lst.length > 0) {
                    MyLog.n("delete: external files: " + lst.length);
                    for (File file : lst) {
                        final String fileName = file.getName();

                        // The first matching prefix ends the prefix scan for this file.
                        for (String prefix : C.AUTO_CACHE_DELETE_FILE_PREFIXES) {
                            if (fileName.startsWith(prefix)) {
                                // 古いバージョンのファイルは無条件で消す
                                MyLog.d(" auto delete(2)[" + fileName + "]");
                                final boolean delResult = file.delete();
                                if (delResult) {
                                    ++count;
                                }

                                SystemClock.sleep(1);
                                break;
                            }
                        }

                        if (fileName.matches(".+\\.(html|txt|json)")) {
                            // 汎用ファイルの削除
                            MyLog.d(" auto delete(3)[" + fileName + "]");
                            final boolean delResult = file.delete();
                            if (delResult) {
                                ++count;
                            }

                            SystemClock.sleep(1);
                        }
                    }
                }
            } catch (Throwable e) {
                MyLog.i(e);
            }
            MyLog.p("[{elapsed}ms] old external cache files deleted[" + count + "]", start);
        }
    }

    /**
     * Recursively walks pathname and deletes .html, .txt and .json files whose age, measured from
     * now, exceeds 259200 seconds; directories are kept. E.g. now - lastModified = 300,000,000 ms
     * gives 300,000 s, so the file is deleted.
     */
    public void deleteFiles(long now, final String pathname) {
        final File baseDir = new File(pathname);

        // ファイルの一覧を取得
        final File[] lst = baseDir.listFiles();
        if (lst != null && lst.length > 0) {
            for (File file : lst) {
                // The regex must match the whole absolute path, so /a/b.json qualifies but
                // /a/b.json.bak does not.
                final String filePath = file.getAbsolutePath();
                if (file.isDirectory()) {
                    // 下位パス探索
                    deleteFiles(now, filePath);
                } else {
                    // 最終更新日時より経過時間を求める
                    if (filePath.matches(".+\\.(html|txt|json)")) {
                        // 古いファイルは削除
                        long lastUpdatedSec = (now - file.lastModified()) / 1000;   // 最終更新日からの経過時間[sec]
                        if (lastUpdatedSec > 259200L) {
                            // 定期実行用
                            MyLog.b(" auto delete(2)[" + lastUpdatedSec + "][" + file.getName() + "]");
                            file.delete();
                        }
                        // The pause follows every matching file, whether or not it was old enough
                        // to delete.
                        SystemClock.sleep(1);
                    }
                }
            }
        }
    }
}
