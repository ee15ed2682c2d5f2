/*
 * Keeps raw JSON text in one SQLite table, raw_data, where each row is keyed by the pair
 * (row_type, did) and carries created_at and updated_at times in milliseconds. A lazily built
 * singleton helper opens the file. Writes go through getWritableDatabaseWithRetry, and reads go
 * through getReadableDatabase. setRawJson is the single write primitive; saveRawJson and
 * saveRawData wrap it, one row at a time or many in one transaction. Cleanup in
 * doRemoveOldAndNotRelatedRawData picks rows not updated for seven days, drops those whose did is
 * in the set from RawDataUtil, and deletes the rest in batches through doDeleteDidTransaction.
 * Each access raises Stats.sDBAccessingCount and pairs it with Stats.incClosedDBAccessCount in a
 * finally block.
 */
package com.zenratia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratia.AppBase;
import com.zenratia.Stats;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.task.SaveStatusToDatabaseTask;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.SplitTimeLogger;

public class MyRawDataSQLite {

    /**
     * Opens raw_data.db at schema version 1. onCreate builds the table, but onUpgrade only logs
     * the two versions, so raising DB_VERSION leaves the existing schema unchanged.
     */
    public static class RawDataDatabaseHelper extends SQLiteOpenHelper {

        public static final int DB_VERSION = 1;

        /**
         * Shared by the read and write paths, and set only inside the synchronized getInstance.
         */
        public static RawDataDatabaseHelper sSingleton;

        public RawDataDatabaseHelper(Context context) {
            super(context, "raw_data.db", null, DB_VERSION);
        }

        public static synchronized RawDataDatabaseHelper getInstance(Context context) {
            if (sSingleton == null) {
                // Holding the application context means the process-wide helper does not keep the
                // caller's possibly shorter-lived context alive.
                sSingleton = new RawDataDatabaseHelper(context.getApplicationContext());
            }
            return sSingleton;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            MyLog.info("CREATE TABLE raw_data");
            // The composite primary key allows at most one row per (row_type, did). setRawJson
            // relies on it so that INSERT OR REPLACE overwrites an existing row instead of adding
            // a second one.
            db.execSQL("CREATE TABLE IF NOT EXISTS raw_data (" +
                    "row_type INTEGER NOT NULL, " +
                    "did INTEGER NOT NULL, " +
                    "json TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL, " +

                    "PRIMARY KEY (row_type, did)" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            MyLog.info("oldVersion[" + oldVersion + "], newVersion[" + newVersion + "]");
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // remove old data

    public static void doDeleteDidTransaction(SQLiteDatabase db, ArrayList<Long> orphanDids, ArrayList<Integer> rowTypes, SplitTimeLogger logger) {
        try {
            Stats.sDBAccessingCount++;
            // endTransaction in the finally block rolls the batch back unless
            // setTransactionSuccessful was reached, so a failing delete undoes the whole batch.
            MyDatabaseUtil.beginTransactionNonExclusive(db);

            // Only the rows matching each (row_type, did) pair are removed.
            int deleteCount = 0;
            // orphanDids and rowTypes are parallel, so index i in each forms one key. rowTypes
            // needs at least as many entries as orphanDids, or get(i) throws.
            for (int i = 0; i < orphanDids.size(); i++) {
                deleteCount += db.delete("raw_data", "row_type=? AND did=?",
                        new String[]{"" + rowTypes.get(i), "" + orphanDids.get(i)});
            }
            db.setTransactionSuccessful();

            logger.addSplit("deleted[" + deleteCount + "]");
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * Returns the logger's report, or "cannot open db" when no writable database is available. The
     * did set from RawDataUtil is read first, from the database passed in, before raw_data itself
     * is opened.
     */
    public static String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase database) {
        SplitTimeLogger logger = new SplitTimeLogger(true);

        // #A: RORawData.did
        HashSet<Long> allTabRecordDid = RawDataUtil.getAllTabRecordDid(logger, database);
        logger.addSplit("get all did from RORawData (with updatedAt cond.)");


        // A null result here comes only from a null context, because a failure to open throws once
        // the retries are used up.
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        if (db == null) {
            return "cannot open db";
        }

        ArrayList<Long> orphanDids;
        ArrayList<Integer> orphanTypes;
        try {
            Stats.sDBAccessingCount++;

            // #B: raw_data [where updatedAt condition]
            // limit within 7 days
            long limitMsec = System.currentTimeMillis() - 60 * 60 * 24 * 7 * 1000L; // 7日以内

            // The cutoff is 60*60*24*7*1000 = 604,800,000 ms before now, so only rows not
            // rewritten for a week are candidates.
            Cursor cursor = db.rawQuery("SELECT did, row_type FROM raw_data WHERE updated_at < ?", new String[]{"" + limitMsec});
            int count = cursor.getCount();
            // The lists stay null when the query finds no rows, and that null is what the check
            // after the finally block tests.
            orphanDids = null;
            orphanTypes = null;
            if (count > 0) {
                orphanDids = new ArrayList<>(count);
                orphanTypes = new ArrayList<>(count);
                // Rows are read into two parallel lists, so index i in orphanDids and orphanTypes
                // describes the same row.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    orphanDids.add(cursor.getLong(0));
                    orphanTypes.add(cursor.getInt(1));
                }
            }
            cursor.close();
            logger.addSplit("end [" + count + "]");

            logger.addSplit("got [" + (orphanDids == null ? 0 : orphanDids.size()) + "]");
        } finally {
            Stats.incClosedDBAccessCount();
        }

        // This early return skips the MyLog.debug call at the end and labels its report with an
        // empty string.
        if (orphanDids == null) {
            logger.addSplit("no records in raw_data");
            return logger.report("");
        }

        // #C: filtering only #B not in #A
        logger.addSplit("start check dids (Java)");
        ArrayList<Long> deleteTargetDids = new ArrayList<>();
        ArrayList<Integer> deleteTargetTypes = new ArrayList<>();
        // The match is on did alone and ignores row_type. An old row whose did is in
        // allTabRecordDid is kept whatever its type, and the others are queued with their type.
        for (int i = 0; i < orphanDids.size(); i++) {
            long did = orphanDids.get(i);
            if (!allTabRecordDid.contains(did)) {
                deleteTargetDids.add(did);
                deleteTargetTypes.add(orphanTypes.get(i));
            }
        }
        logger.addSplit("end count[" + deleteTargetDids.size() + "]");


        // #D: delete from raw_data
        if (deleteTargetDids.size() > 0) {

            // Batches the deletes; 120 targets run as 50, 50, then 20, each batch in its own
            // transaction, so a failure keeps earlier deletions.
            final int DELETE_STEP = 50;

            ArrayList<Long> tmpDids = new ArrayList<>();
            ArrayList<Integer> tmpTypes = new ArrayList<>();
            for (int i = 0; i < deleteTargetDids.size(); i++) {

                tmpDids.add(deleteTargetDids.get(i));
                tmpTypes.add(deleteTargetTypes.get(i));

                if (tmpDids.size() >= DELETE_STEP) {
                    doDeleteDidTransaction(db, tmpDids, tmpTypes, logger);

                    // Clearing the lists is safe because doDeleteDidTransaction is done with them
                    // by the time it returns.
                    tmpDids.clear();
                    tmpTypes.clear();
                }
            }

            // Sends the final partial batch, which holds fewer than DELETE_STEP targets.
            if (tmpDids.size() >= 1) {
                doDeleteDidTransaction(db, tmpDids, tmpTypes, logger);
            }
        } else {
            logger.addSplit("no matches");
        }

        String report = logger.report("doRemoveOldAndNotRelatedRawData");
        MyLog.debug(report);
        return report;
    }

    /**
     * Makes up to 10 attempts. Each SQLiteException is logged and followed by a 500 ms sleep,
     * except the tenth, which is rethrown. Other exception types propagate on the first attempt. A
     * null context returns null before the helper is touched.
     */
    public static SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        if (context == null) {
            return null;
        }

        int retryCount = 0;
        int RETRY_LIMIT = 10;

        SQLiteOpenHelper helper = RawDataDatabaseHelper.getInstance(context);
        for (int i = 0; i < RETRY_LIMIT; i++) {
            try {
                return helper.getWritableDatabase();
            } catch (SQLiteException e) {
                MyLog.error(e);

                // 10回目は投げる
                if (i == RETRY_LIMIT - 1) {
                    throw e;
                }

                // The sleep blocks the calling thread, for up to 9 × 500 = 4,500 ms before the
                // last attempt.
                SystemClock.sleep(500L);
                retryCount++;
                MyLog.debug("getWritableDatabaseWithRetry: retry[" + retryCount + "/" + RETRY_LIMIT + "]");
            }
        }

        return null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // raw data

    public static boolean saveRawJson(Context context, int row_type, long did, String jsonStr) {
        // Returns false only when the write throws an SQLException, which is logged. Otherwise it
        // returns true.
        Stats.sDBAccessingCount++;
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        try {
            setRawJson(db, row_type, did, jsonStr);
        } catch (SQLException e) {
            MyLog.error(e);
            return false;
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return true;
    }

    public static void setRawJson(SQLiteDatabase db, int row_type, long did, String jsonStr) {
        //  REPLACE
        //    * 既存DIDはレコードを削除
        //    * 新規でIDを採番して追加

        MyLog.debug("REPLACE raw json [" + row_type + "] [" + did + "]");

        // Both timestamps get the same value, so a rewrite also resets created_at. Because cleanup
        // compares updated_at, each rewrite pushes a row's possible deletion a full seven days
        // past the write.
        long currentTimeMillis = System.currentTimeMillis();
        db.execSQL("INSERT OR REPLACE INTO raw_data(row_type, did, json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)",
                new Object[]{row_type, did, jsonStr, currentTimeMillis, currentTimeMillis});
    }

    /**
     * Writes each info as a row_type 0 row keyed by info.id, all inside one transaction. Entries
     * with a null jsonText are logged and skipped. The id argument appears only in the log, and
     * the method returns quietly when no database can be opened.
     */
    public static void saveRawData(Context context, long id, ArrayList<SaveStatusToDatabaseTask.StatusDumpInfo> infos) {

        final long start = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        if (db == null) {
            return;
        }

        int count = 0;
        long totalLength = 0L;
        try {
            Stats.sDBAccessingCount++;

            MyDatabaseUtil.beginTransactionNonExclusive(db);
            for (SaveStatusToDatabaseTask.StatusDumpInfo info : infos) {
                if (info.jsonText == null) {
                    MyLog.warn("json is null[" + id + "], status[" + info.id + "]");
                    continue;
                }

                String jsonText = info.jsonText;

                setRawJson(db, 0, info.id, jsonText);
                totalLength += jsonText.length();
                count++;
            }

            db.setTransactionSuccessful();

        } finally {
            // Errors raised while committing are logged and swallowed, so the method returns
            // normally either way.
            try {
                db.endTransaction();
            } catch (SQLiteDiskIOException e) {
                MyLog.error(e);

            } catch (SQLiteException e) {
                MyLog.error(e);
            }

            Stats.incClosedDBAccessCount();
        }

        MyLog.debugElapsed("realm, saveStatusDumpInfo: [" + count + "records][" + totalLength + "chars] elapsed[{elapsed}ms]", start);
    }

    /**
     * Reads the rows of the given type whose did is in statusIds. For row_type 0, each JSON string
     * is parsed with Gson into a Status and put into map by did. Other types are only counted and
     * leave map untouched. Parse failures are logged and not counted, and an OutOfMemoryError ends
     * the loop and returns the count reached so far.
     */
    public static int loadRawDataToMap(Context context, int row_type, ArrayList<Long> statusIds, HashMap<Long, Status> map) {
        int loadedCount = 0;
        Cursor cursor = null;

        try {
            Stats.sDBAccessingCount++;

            SQLiteDatabase db = getReadableDatabase(context);

            // The IN list is spliced into the SQL from long values, so it contains only numbers
            // and commas, while row_type is passed as a bound argument. For example, ids [5, 7]
            // give "did IN (5,7)".
            cursor = db.rawQuery("SELECT json, did FROM raw_data WHERE row_type=? AND did IN (" + getCommaSeparatedString(statusIds) + ")",
                    new String[]{"" + row_type});

            // The loop runs on the row count, so with zero rows its body never executes.
            cursor.moveToFirst();

            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                String json = cursor.getString(0);
                long statusId = cursor.getLong(1);
                if (json != null) {
                    try {
                        if (row_type == 0) {
                            Status status = AppBase.sGson.fromJson(json, Status.class);
                            map.put(statusId, status);
                            loadedCount++;
                        } else {
                            loadedCount++;
                        }
                    } catch (Exception e) {
                        MyLog.error(e);
                    }
                }

                // 次の項目に移動
                cursor.moveToNext();
            }
        } catch (OutOfMemoryError e) {
            MyLog.error(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Stats.incClosedDBAccessCount();
        }

        return loadedCount;
    }

    // load json

    public static String loadRawJson(Context context, int row_type, long did) {
        // Returns the json column of the single row matching (row_type, did), or null when there
        // is none.
        MyLog.debug("MyRawDataSQLite.loadRawJson");

        String json = null;
        try {
            Stats.sDBAccessingCount++;

            SQLiteDatabase db = getReadableDatabase(context);

            Cursor cursor = db.rawQuery("SELECT json FROM raw_data WHERE row_type=? AND did=?",
                    new String[]{"" + row_type, "" + did});

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                json = cursor.getString(0);
            }
            cursor.close();
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return json;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // rdb

    public static SQLiteDatabase getReadableDatabase(Context context) {
        // Goes through the same singleton helper as the write path.
        return RawDataDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    // joins the dids with commas for an IN clause

    public static String getCommaSeparatedString(ArrayList<Long> array) {
        // Builds the list by putting a comma before each element after the first, so [1, 22, 333]
        // gives "1,22,333" and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(array.get(i).longValue());
        }
        return sb.toString();
    }
}
