/*
 * Routes raw status JSON saves, loads and cleanup to a Realm or an SQLite back end, choosing on
 * every call by reading TPConfig.useRawDataStoreRealm. loadStatuses batch-loads statuses through
 * loadRawDataToMap, fills AppBase.sStatusCache with every result and returns the one requested,
 * while getDidOfFirstNItem builds the id lists for such batches. getAllTabRecordDid reads ids
 * straight from the SQLite tab_record table and ignores the flag. Methods taking an SQLiteDatabase
 * need an open database from the caller.
 */
package com.zenratia.realm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.zenratia.AppBase;
import com.zenratia.TPConfig;
import com.zenratia.db.MyRawDataSQLite;
import com.zenratia.db.TabRecordBase;
import com.zenratia.ui.fragments.task.SaveStatusToDatabaseTask;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.SplitTimeLogger;

public class RawDataUtil {

    /**
     * The flag is read on each call, so a value saved while it is set is looked up in the other
     * store once it is cleared.
     */
    public static boolean saveRawJson(Context context, int rowType, long did, String jsonStr) {

        if (TPConfig.useRawDataStoreRealm) {
            // Realm データベースに保存
            return MyRawDataRealm.saveRawJson(context, rowType, did, jsonStr);
        } else {
            // SQLite データベースに保存
            return MyRawDataSQLite.saveRawJson(context, rowType, did, jsonStr);
        }
    }

    public static String loadRawJson(Context context, int rowType, long did) {

        if (TPConfig.useRawDataStoreRealm) {
            // Realm データベースから読み込み
            return MyRawDataRealm.loadRawJson(context, rowType, did);
        } else {
            // SQLite データベースから読み込み
            return MyRawDataSQLite.loadRawJson(context, rowType, did);
        }
    }

    //
    // SQLite 依存のメソッド
    //

    public static void saveRawData(Context context,
                                   long myAccountDid,
                                   ArrayList<SaveStatusToDatabaseTask.StatusDumpInfo> rawJsonList) {

        // Realm 使用時は何もしない
        if (!TPConfig.useRawDataStoreRealm) {

            // SQLite データベースに保存
            MyRawDataSQLite.saveRawData(context, myAccountDid, rawJsonList);
        }
    }

    /**
     * Loads with row type 0 for the whole id list at once; every loaded status is cached, not only
     * the target, and null is returned with a warning when the target is not in the result,
     * including when it was absent from statusIdList.
     */
    public static Status loadStatuses(Context context, final long targetStatusId, ArrayList<Long> statusIdList) {

        long timeStart = System.currentTimeMillis();

        // 必要な分をまとめて読み込む
        HashMap<Long, Status> map = new HashMap<>(statusIdList.size());
        int loaded = RawDataUtil.loadRawDataToMap(context, 0, statusIdList, map);

        // キャッシュに詰める
        Status targetStatus = null;
        for (Map.Entry<Long, Status> entry : map.entrySet()) {
            // The boxed key is unboxed when compared with the long targetStatusId, so the check
            // compares values rather than references.
            Long did = entry.getKey();
            Status d = entry.getValue();

            // キャッシュに追加
            AppBase.sStatusCache.put(did, d);

            // ターゲットかどうか
            if (did == targetStatusId) {
                targetStatus = d;
            }
        }

        // ターゲットが取れなかった
        if (targetStatus == null) {
            MyLog.w("status not found... loaded[" + loaded + "/" + statusIdList.size() + "], target[" + targetStatusId + "]");
        }

        MyLog.c("loadStatuses: elapsed[{elapsed}ms], loaded[" + loaded + "/" + statusIdList.size() + "]", timeStart);

        return targetStatus;
    }

    /**
     * Walks from fromIndex and keeps dids only of rows whose type is 0 or 1; other rows are
     * skipped without counting, and a fromIndex at or past the end returns an empty list.
     */
    public static ArrayList<Long> getDidOfFirstNItem(@NonNull List<? extends TabRecordBase> recordList,
                                                     int fromIndex) {
        ArrayList<Long> result = new ArrayList<>();

        int listSize = recordList.size();
        int count = 0;
        for (int i=fromIndex;i<listSize;++i) {
            TabRecordBase record = recordList.get(i);
            int rowType = record.getRowType();
            if (rowType == 0
                    || rowType == 1) {
                result.add(record.getDid());
                ++count;
            }

            // The test runs after the add, so the loop stops at 21 ids: with 25 qualifying rows,
            // count reaches 21 on the 21st and the loop breaks.
            if (count > 20) {
                // 20 件を超えたら終了
                break;
            }
        }

        return result;
    }

    public static String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase sdb) {

        if (TPConfig.useRawDataStoreRealm) {
            // Realm データベースの全削除
            return MyRawDataRealm.doRemoveOldAndNotRelatedRawData(context, sdb);
        } else {
            // SQLite データベースの保持期間外データの削除
            return MyRawDataSQLite.doRemoveOldAndNotRelatedRawData(context, sdb);
        }
    }

    /**
     * Returns whatever count the selected back end reports and fills targetMap keyed by id.
     */
    public static int loadRawDataToMap(@NonNull Context context,
                                int args_rowType,
                                @NonNull ArrayList<Long> idSet,
                                @NonNull HashMap<Long, Status> targetMap) {

        if (TPConfig.useRawDataStoreRealm) {
            // Realm データベースから読み込み
            return MyRawDataRealm.loadRawDataToMap(context, args_rowType, idSet, targetMap);
        } else {
            // SQLite データベースから読み込み
            return MyRawDataSQLite.loadRawDataToMap(context, args_rowType, idSet, targetMap);
        }
    }

    /**
     * Always queries SQLite; duplicate dids in tab_record collapse into one entry in the set.
     */
    @NonNull
    public static HashSet<Long> getAllTabRecordDid(SplitTimeLogger splitTimeLogger, SQLiteDatabase sdb) {

        // ■ このタイミングでは Realm 採用判定を行わず SQLite のみを使う

        // 全タブのレコード ID を収集
        splitTimeLogger.addSplit("start gather dids (SQLite)");
        final HashSet<Long> didSet;
        Cursor cursor = sdb.rawQuery("SELECT did FROM tab_record", null);
        int count = cursor.getCount();
        didSet = new HashSet<>(count);
        // The cursor is moved to the first row only when rows exist, then column 0 is read once
        // per counted row.
        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                didSet.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        splitTimeLogger.addSplit("end [" + count + "]");

        return didSet;
    }
}
