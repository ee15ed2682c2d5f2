/*
 * Wraps the app's SQLite store, which the nested helper creates and upgrades, in static helpers
 * for four tables. account_tab_info holds per-account tabs, tab_record holds per-tab records keyed
 * by tabid, row_type and did, raw_data holds cached JSON, and user_info holds users seen on
 * timelines for lookup. Context-taking methods reach the file through the single shared
 * DatabaseHelper, opened writable with retries or readable directly. Most of them bracket their
 * work with the Stats counters, raising sDBAccessingCount first and calling incClosedDBAccessCount
 * afterwards. Methods that take an SQLiteDatabase leave opening and transactions to the caller,
 * which can start a transaction with beginTransactionNonExclusive.
 */
package com.zenratia.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;

import com.miderix.mastodon4j.api.entity.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.util.MyLog;

public class MyDatabaseUtil {

	/**
	 * The tab_record CREATE TABLE has no target_user_id column, so both the fresh path and the
	 * upgrade path add it by ALTER TABLE. That way every version-4 file ends up with the column.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * データベース名
		 */
		private static final String DATABASE_NAME = "tabtweets.db";

		/**
		 * データベースバージョン
		 * <p/> 1 : 新規作成
		 * <p/> 2 : user_info 追加
		 * <p/> 4 : 個別メッセージのThreadView用に tab_record.target_user_id カラムを追加
		 */
		public static final int DB_VERSION = 4;
		/**
		 * コンストラクタ
		 *
		 * @param context
		 */
		public DatabaseHelper(Context context) {
			// A null CursorFactory gives default cursors. DB_VERSION compared with the file's
			// stored version decides whether onCreate or onUpgrade runs on first open.
			super(context, DATABASE_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// This runs only when the file has no schema yet. createTables builds the full current
			// schema, so no upgrade step is needed afterwards.
			MyLog.n("DatabaseHelper.onCreate");

			// TABLE 新規作成
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MyLog.n("DatabaseHelper.onUpgrade: oldVersion[" + oldVersion + "], newVersion[" + newVersion + "]");

			// user_info を追加
			if (oldVersion == 1 && newVersion >= 2) {
				DatabaseHelper.createUserInfo(db);
			}
			if (oldVersion <= 3 && newVersion == 4) {
				alterTableTabRecordAddColumnTargetUserId(db);
			}
		}

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        private void alterTableTabRecordAddColumnTargetUserId(SQLiteDatabase db) {
			// tab_record に target_user_id カラムを追加
			MyLog.n("ALTER TABLE tab_record ADD COLUMN target_user_id");
			// SQLite rejects adding a column that already exists. This step therefore must run
			// once per file, which holds only because onCreate and the version check in onUpgrade
			// never both run for the same file.
			db.execSQL("ALTER TABLE tab_record ADD COLUMN target_user_id INTEGER");
		}

		private void createTables(SQLiteDatabase db) {
			// 各アカウントのタブ情報
			MyLog.n("CREATE TABLE account_tab_info");
			// tabid is an INTEGER PRIMARY KEY, so the row id that insert returns is the tabid. The
			// unique index below allows one tab per account_id and tab_key pair.
			db.execSQL( "CREATE TABLE IF NOT EXISTS account_tab_info (tabid INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER NOT NULL, tab_key TEXT NOT NULL, unread_did INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL )");
			MyLog.n("CREATE UNIQUE INDEX account_tab_info_uk1");
			db.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS account_tab_info_uk1  ON account_tab_info (account_id, tab_key)");

			// 各タブのレコード情報
			MyLog.n("CREATE TABLE tab_record");
			db.execSQL( "CREATE TABLE IF NOT EXISTS tab_record (rid INTEGER PRIMARY KEY AUTOINCREMENT, tabid INTEGER NOT NULL, row_type INTEGER NOT NULL, did INTEGER NOT NULL, record_data TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL )");
			MyLog.n("CREATE UNIQUE INDEX tab_record_uk1");
			// Only one row may exist per tabid, row_type and did. Inserting a duplicate fails, and
			// addTabRecord turns that failure into a null result.
			db.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS tab_record_uk1  ON tab_record (tabid, row_type, did)");

			// RawData情報
			MyLog.n("CREATE TABLE raw_data");
			// In this file raw_data is never read or written row by row; it is only emptied, by
			// doRemoveRawData.
			db.execSQL( "CREATE TABLE IF NOT EXISTS raw_data (row_type INTEGER NOT NULL, did INTEGER NOT NULL, json TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (row_type, did))");

			createUserInfo(db);

			// Fresh files get target_user_id here, after the table exists, matching what onUpgrade
			// adds to older files.
			alterTableTabRecordAddColumnTargetUserId(db);
		}

		/**
		 * The table is public and uses IF NOT EXISTS so it can be built both during schema setup
		 * and by addUserInfoForUpdate when the table turns out to be missing.
		 */
		public static void createUserInfo(SQLiteDatabase db) {
			// 各アカウントのTL上のユーザー情報（補完用）
			MyLog.n("CREATE TABLE user_info");
			db.execSQL( "CREATE TABLE IF NOT EXISTS user_info (user_id INTEGER PRIMARY KEY NOT NULL, screen_name TEXT NOT NULL, name TEXT NOT NULL, profile_url TEXT NOT NULL, last_mentioned_at INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
			MyLog.n("CREATE INDEX user_info_index");
			// This index matches the ORDER BY last_mentioned_at DESC, updated_at DESC used by
			// every lookup in getUserInfoList.
			db.execSQL( "CREATE INDEX IF NOT EXISTS user_info_index  ON user_info (last_mentioned_at, updated_at)");
		}

		public static DatabaseHelper sSingleton;
		/**
		 * The helper is built lazily, once per process, under the class lock. It keeps the
		 * application context, so the Context passed to later calls is ignored once the instance
		 * exists.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			if (sSingleton == null) {
				sSingleton = new DatabaseHelper(context.getApplicationContext());
			}
			return sSingleton;
		}

	}

	/**
	 * A null context returns null. Otherwise the open is tried up to RETRY_COUNT times, sleeping
	 * 500 ms after each SQLiteException, and the tenth failure is rethrown. A file that never
	 * opens therefore blocks for nine sleeps, about 4.5 seconds, before the exception reaches the
	 * caller.
	 */
	public static SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        if (context == null) {
            return null;
        }

		int RETRY_COUNT = 10;
		for (int i=0; i<RETRY_COUNT; ++i) {
			try {
				return DatabaseHelper.getInstance(context).getWritableDatabase();
			}catch(SQLiteException e) {
				MyLog.i(e);
				if (i == RETRY_COUNT - 1) {
					// 最終リトライ
					throw e;
				}
				// 少し待って再トライ
				SystemClock.sleep(500);

				MyLog.b("getWritableDatabaseWithRetry: retry[" + (i + 1) + "/" + RETRY_COUNT + "]");
			}
		}
		return null;
	}

    public static SQLiteDatabase getReadableDatabase(Context context) {
        // Unlike the writable variant there is no retry, so an SQLiteException from opening
        // reaches the caller at once.
        return DatabaseHelper.getInstance(context).getReadableDatabase();
    }

	// ------------------------------------------------------------------------
	// database wrapper
	// ------------------------------------------------------------------------


	public static long getLongVal(SQLiteDatabase db, String sql, String[] selectionArgs, long defaultValue) {
		// Only column 0 of the first row is read. An empty result, or a NULL in that column,
		// leaves defaultValue, so callers pick a default they can tell apart, such as -1 in
		// getTabId.
		long val = defaultValue;

		Cursor cur = db.rawQuery(sql, selectionArgs);

		if (cur.getCount() > 0) {
			cur.moveToFirst();

			if (! cur.isNull(0)) {
				val = cur.getLong(0);
			}
		}

		cur.close();

		return val;
	}

	public static int getIntVal(SQLiteDatabase db, String sql, String[] selectionArgs, int defaultValue) {
		// This follows the same rule as getLongVal but reads an int. isAlreadyReadStatus relies on
		// its 0 default.
		int val = defaultValue;

		Cursor cur = db.rawQuery(sql, selectionArgs);

		if (cur.getCount() > 0) {
			cur.moveToFirst();

			if (! cur.isNull(0)) {
				val = cur.getInt(0);
			}
		}

		cur.close();

		return val;
	}

	// ------------------------------------------------------------------------
	// user_info
	// ------------------------------------------------------------------------

	/**
	 * TL上に出現したuserを保存する
	 *
	 * @param user
	 */
	public static void addUserInfoForUpdate(SQLiteDatabase db, Account user, long updated_at) {

		String lastMentionedAtStr = "";

		// These are the defaults for a user not yet stored: never mentioned (0) and created now. A
		// created_at equal to updated_at is what marks the row as new in the log line below.
		long last_mentioned_at = 0;
		long created_at = updated_at;
		try {
			Cursor cur = db.rawQuery("SELECT last_mentioned_at, created_at FROM user_info WHERE user_id=?", new String[]{user.getId() + ""} );
			// An existing row keeps its last_mentioned_at and created_at, so the INSERT OR REPLACE
			// below refreshes the name and avatar without losing those values.
			if (cur.getCount() > 0) {
				// update
				cur.moveToFirst();
				if (! cur.isNull(0)) {
					last_mentioned_at = cur.getLong(0);
					created_at = cur.getLong(1);
				}
			}

			cur.close();
		} catch (SQLiteException e) {
			// A file whose user_info table is missing is repaired by creating the table, after
			// which the new-user defaults are used. Any other SQLite error propagates.
			if (e.getMessage().contains("no such table: user_info")) {
				MyLog.n("force re-create 'user_info' table");
				DatabaseHelper.createUserInfo(db);
			}else {
				throw e;
			}
		}

		MyLog.b(" saveUserInfo: [" + user.getDisplayName() + "][" + user.getAcct() + "][" + last_mentioned_at + "]" + (created_at == updated_at? "[new]" : lastMentionedAtStr));

		addUserInfo(db, user, last_mentioned_at, created_at, updated_at);
	}

	/**
	 * ユーザ情報を登録する
	 *
	 * @param user
	 */
	public static void addUserInfo(SQLiteDatabase db, Account user, long last_mentioned_at, long created_at, long updated_at) {
		try {
			// INSERT OR REPLACE on the user_id primary key overwrites the whole row, so every
			// column must be supplied here. A failure is only logged; nothing is reported to the
			// caller.
			db.execSQL("INSERT OR REPLACE INTO user_info(user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?)",
				new Object[] {
						user.getId(),
						user.getAcct(),
						user.getDisplayName(),
						user.getAvatar(),
						last_mentioned_at,
						created_at,
						updated_at
				});
		}catch(SQLException e) {
			MyLog.i(e);
		}
	}

	public static ArrayList<UserInfo> getUserInfoList(Context context, String query, int limit) {

		MyLog.b("MyDatabaseUtil.getUserInfoList");

		final long start = System.currentTimeMillis();

		SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

		ArrayList<UserInfo> list = new ArrayList<UserInfo>();

		try {
			com.zenratia.Stats.sDBAccessingCount++;

			// A null query is treated as empty. That makes the first LIKE pattern match every
			// screen_name, so the caller gets the limit most recently mentioned users and the
			// later passes are skipped.
			if (query == null) {
				query = "";
			}

			// 最新にアクセスしたもの勝ち！→複数回クエリを行い、合成
			// ①前方一致
			MyDatabaseUtil.myGetUserInfoListByQuery(list, db, "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
					" FROM user_info" +
					" WHERE screen_name LIKE ? || '%'" +
					" ORDER BY last_mentioned_at DESC, updated_at DESC" +
					" LIMIT " + limit,
					query, limit, null);

			// Each later pass widens the match: screen_name anywhere, then name as a prefix, then
			// name anywhere. A pass runs only while list is short of limit. Example: with limit
			// 10, pass one finds 4; pass two returns 10 rows, 4 of them already collected, skips
			// those and adds 6. The list is then full, so passes three and four never run.
			if (query.length() >= 1) {
				if (list.size() < limit) {
					// ②中間一致 --> 重複防止
					HashSet<Long> userIdSet = MyDatabaseUtil.makeUserIdSet(list);
					MyDatabaseUtil.myGetUserInfoListByQuery(list, db, "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
									" FROM user_info" +
									" WHERE screen_name LIKE '%' || ? || '%'" +
									" ORDER BY last_mentioned_at DESC, updated_at DESC" +
									" LIMIT " + limit,
							query, limit, userIdSet);
				}

				if (list.size() < limit) {
					// ③name 前方一致 --> 重複防止
					HashSet<Long> userIdSet = MyDatabaseUtil.makeUserIdSet(list);
					MyDatabaseUtil.myGetUserInfoListByQuery(list, db, "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
									" FROM user_info" +
									" WHERE name LIKE ? || '%'" +
									" ORDER BY last_mentioned_at DESC, updated_at DESC" +
									" LIMIT " + limit,
							query, limit, userIdSet);
				}

				if (list.size() < limit) {
					// ④name 中間一致 --> 重複防止
					HashSet<Long> userIdSet = MyDatabaseUtil.makeUserIdSet(list);
					MyDatabaseUtil.myGetUserInfoListByQuery(list, db, "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
									" FROM user_info" +
									" WHERE name LIKE '%' || ? || '%'" +
									" ORDER BY last_mentioned_at DESC, updated_at DESC" +
									" LIMIT " + limit,
							query, limit, userIdSet);
				}
			}

		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}

		MyLog.c("MyDatabaseUtil.getUserInfoList: done [{elapsed}ms]", start);

		return list;
	}

	/**
	 * Collects the ids already in list so that a later pass can skip them.
	 */
	public static HashSet<Long> makeUserIdSet(ArrayList<UserInfo> list) {
		HashSet<Long> userIdSet = new HashSet<Long>();
		for (UserInfo info : list) {
			userIdSet.add(info.userId);
		}
		return userIdSet;
	}

	/**
	 * @param list
	 * @param db
	 * @param sql
	 * @param query
	 * @param limit
	 * @param filterUserIdSet  除外するUserIdのセット
	 */
	public static void myGetUserInfoListByQuery(ArrayList<UserInfo> list, SQLiteDatabase db, String sql, String query, int limit, HashSet<Long> filterUserIdSet) {

		final long start = System.currentTimeMillis();

		// The single bound argument fills the one ? in sql. limit has already been written into
		// the SQL text by the caller.
		Cursor cur = db.rawQuery(sql, new String[]{query});

		cur.moveToFirst();
		int count = cur.getCount();

		MyLog.c("MyDatabaseUtil.getUserInfoList: [{elapsed}ms] ["+query + "] limit=" + limit + ", count=" + count, start);

		list.ensureCapacity(count);
		// The loop stops at limit for the whole list, not per call, so users from earlier passes
		// count toward it. On an empty result count is 0 and the cursor is never read.
		for (int i=0; i<count && list.size()<limit; ++i) {
			final UserInfo userInfo = new UserInfo();

			userInfo.userId = cur.getLong(0);

			// Skipped rows still advance the cursor, so a pass can add fewer new users than it
			// read.
			if (filterUserIdSet != null && filterUserIdSet.contains(userInfo.userId)) {
				// すでに読み込まれている
				cur.moveToNext();
				continue;
			}

			userInfo.screenName = cur.getString(1);
			userInfo.name       = cur.getString(2);
			userInfo.profileUrl = cur.getString(3);
			userInfo.lastMentionedAt =    cur.getLong(4);
			userInfo.createdAt =    cur.getLong(5);
			userInfo.updatedAt =    cur.getLong(6);

			list.add(userInfo);

			cur.moveToNext();
		}

		cur.close();
	}


	// ------------------------------------------------------------------------
	// account_tab_info
	// ------------------------------------------------------------------------

	/**
	 * タブIDの取得（無ければ作成）
	 *
	 * @return
	 */
	public static long getTabIdOrCreate(Context context, long accountId, String tab_key) {
		MyLog.b("MyDatabaseUtil.getTabIdOrCreate");

		long id;

        com.zenratia.Stats.sDBAccessingCount++;
        // The database is opened writable because the lookup may insert a new tab row.
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        id = MyDatabaseUtil.getTabIdOrCreate(db, accountId, tab_key);
        com.zenratia.Stats.incClosedDBAccessCount();

		return id;
	}

	public static long getTabIdOrCreate(SQLiteDatabase db, long accountId, String tabKey) {
		long id;
		// getTabId returns -1 when no row matches account_id and tab_key.
		id = getTabId(db, accountId, tabKey);

		if (id == -1) {
			// 無い場合は作成
			final ContentValues values = new ContentValues();

			values.put("account_id", accountId);
			values.put("tab_key", tabKey);
			// -1 means no unread position yet. It is the same value getUnreadDataId returns for a
			// missing tab and the one getLoadStartIndex treats as none.
			values.put("unread_did"  , -1);

			long t = System.currentTimeMillis();
			values.put("created_at", t);
			values.put("updated_at", t);

			// insert returns the new rowid, which is the tabid, or -1 on failure. The caller
			// therefore sees -1 only when creating the row failed.
			id = db.insert("account_tab_info", null, values);
		}
		return id;
	}

	/**
	 * タブIDの取得
	 *
	 * @return	無ければ-1
	 */
	public static long getTabId(SQLiteDatabase db, long accountId, String tabKey) {
		MyLog.b("MyDatabaseUtil.getTabId");

		// Numbers are bound as strings. The INTEGER affinity of account_id makes SQLite compare
		// them as numbers.
		long id = getLongVal(db, "SELECT tabid FROM account_tab_info WHERE account_id=? AND tab_key=?", new String[]{(accountId + ""), tabKey}, -1);

		MyLog.b(" MyDatabaseUtil.getTabId:" + id);

		return id;
	}

	public static boolean setAccountTabUnreadDataId(Context context, long tabId, long dataId) {
		MyLog.b("MyDatabaseUtil.setAccountTabUnreadDataId [" + tabId + "][" + dataId + "]");

        boolean ret = true;
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);

        try {
            final long t = System.currentTimeMillis();
            // The method returns false only when execSQL throws. An unknown tabId matches no row
            // and still returns true.
            db.execSQL("UPDATE account_tab_info SET unread_did=?, updated_at=? WHERE tabid=?",
                    new Object[] {
                            dataId,
                            t,
                            tabId
                    });
        } catch (SQLException e) {
            MyLog.i(e);
            ret = false;
        }


        return ret;
	}

	public static long getUnreadDataId(Context context, long tabId) {
		long val = -1;

		try {
			com.zenratia.Stats.sDBAccessingCount++;

			SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);
			// The result is -1 when the tab row is missing or its unread_did is NULL.
			val = getLongVal(db,
					"SELECT unread_did FROM account_tab_info WHERE tabid=?",
					new String[]{tabId + ""},
					-1);

			MyLog.b("MyDatabaseUtil.getUnreadRecordId [" + tabId + "][" + val + "]");
		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}

		return val;
	}

	public static List<MessageThreadItem> getMessageThreadList(Context context, long tabId1, long tabId2) {
		MyLog.b("MyDatabaseUtil.getMessageThreadList");

		ArrayList<MessageThreadItem> list = new ArrayList<MessageThreadItem>();

		SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);
		try {
            com.zenratia.Stats.sDBAccessingCount++;

			final long start = System.currentTimeMillis();

			// This yields one row per target_user_id across both tabs. max(did) is the latest
			// message, and count(DISTINCT did) counts a message stored in both tabs once. With
			// max() present, SQLite takes the bare did in ORDER BY from the row holding the
			// maximum, so threads come out newest first. Example: dids 100 and 105 in one tab and
			// 105 in the other give did 105 and count 2.
			Cursor cur = db.rawQuery("SELECT target_user_id, max(did), count(DISTINCT did) FROM tab_record " +
					"WHERE tabid IN (?,?) GROUP BY target_user_id ORDER BY did DESC",
					new String[]{tabId1 + "", tabId2 + ""} );

			cur.moveToFirst();
			int count = cur.getCount();

			MyLog.b("MyDatabaseUtil.getMessageThreadList: [" + tabId1 + ","+tabId2+"] count=" + count);

			list.ensureCapacity(count);
			for (int i=0; i<count; ++i) {
				final MessageThreadItem record = new MessageThreadItem();

				record.dmUserId = cur.getLong(0);
				record.did = cur.getLong(1);
				record.count = cur.getInt(2);

				list.add(record);

				cur.moveToNext();
			}

			cur.close();

			MyLog.c("getMessageThreadList: loaded " + count + "records, elapsed[{elapsed}ms]", start);
		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}

		return list;
	}

	public static List<TabRecord> getMessageThread(Context context, long tabId1, long tabId2, long targetUserId, boolean asc) {
		MyLog.b("MyDatabaseUtil.getMessageThread");

		final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

		ArrayList<TabRecord> list = new ArrayList<TabRecord>();
		try {
            com.zenratia.Stats.sDBAccessingCount++;

			// Only keys and updated_at are selected, not record_data. A message stored under both
			// tab ids appears twice, since the unique index is per tabid. asc picks the direction
			// of the did order.
			Cursor cur = db.rawQuery("SELECT rid, row_type, did, updated_at FROM tab_record " +
							"WHERE tabid IN (?,?) AND target_user_id=? ORDER BY did " + (asc? "ASC" : "DESC"),
					new String[]{tabId1 + "",tabId2+ "", targetUserId + ""} );

			cur.moveToFirst();
			int count = cur.getCount();

			MyLog.b("MyDatabaseUtil.getMessageThread: [" + tabId1 + ","+tabId2+"] count=" + count);

			list.ensureCapacity(count);
			for (int i=0; i<count; ++i) {
				final TabRecord record = new TabRecord();

				record.rid = cur.getLong(0);
				record.rowType = cur.getInt(1);
				record.did = cur.getLong(2);
				record.updatedAt = cur.getLong(3);

				list.add(record);

				cur.moveToNext();
			}

			cur.close();
		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}

		return list;
	}

	/**
	 * レコード取得（降順）
	 *
	 * @param context
	 * @param tabId
	 * @return
	 */
	public static List<TabRecord> getTabRecordList(Context context, long tabId, String timelineId, int limit) {

		MyLog.b("MyDatabaseUtil.getTabRecordList");

		final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

		ArrayList<TabRecord> list = new ArrayList<TabRecord>();

		try {
            com.zenratia.Stats.sDBAccessingCount++;

			// limit is written directly into the SQL text. Rows come newest did first and carry
			// record_data, unlike those from getMessageThread.
			Cursor cur = db.rawQuery("SELECT rid, row_type, did, record_data, updated_at " +
									"FROM tab_record " +
									"WHERE tabid=? " +
									"ORDER BY did DESC LIMIT " + limit,
					new String[]{tabId + ""} );

			cur.moveToFirst();
			int count = cur.getCount();

			MyLog.b("MyDatabaseUtil.getTabRawJson: [" + tabId + "] count=" + count);

			list.ensureCapacity(count);
			for (int i=0; i<count; ++i) {
				final TabRecord record = new TabRecord();

				record.rid = cur.getLong(0);
				record.rowType = cur.getInt(1);
				record.did = cur.getLong(2);
				record.data = cur.getString(3);
				record.updatedAt = cur.getLong(4);

				list.add(record);

				cur.moveToNext();
			}

			cur.close();

		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}

		return list;
	}

	/**
	 * 既読レコードの追加
	 *
	 * @param db
	 */
	public static TabRecord addTabRecord(SQLiteDatabase db, long tabId, int rowType, long did, long targetUserId, String data) {

		try {
			ContentValues values = new ContentValues();
			values.put("tabid", tabId);
			values.put("row_type", rowType);
			values.put("did", did);
			values.put("record_data", data);

			long t = System.currentTimeMillis();
			values.put("created_at", t);
			values.put("updated_at", t);

			// target_user_id is the column that getMessageThreadList groups by and
			// getMessageThread filters on.
			values.put("target_user_id", targetUserId);

			// insert reports failure as -1 rather than throwing, including a duplicate tabid,
			// row_type and did under tab_record_uk1. A duplicate therefore yields null.
			long rid = db.insert("tab_record", null, values);
			if (rid == -1) {
				return null;
			}

			// The returned record has only rid, rowType, did and data set; its other fields keep
			// their defaults.
			TabRecord tabRecord = new TabRecord();
			tabRecord.rid = rid;
			tabRecord.rowType = rowType;
			tabRecord.did = did;
			tabRecord.data = data;

			return tabRecord;
		}catch(SQLException e) {
			MyLog.i(e);

			return null;
		}
	}

	/**
	 * 未読レコードかどうかの確認
	 *
	 * @param context
	 * @param dataId
	 * @return 既読の場合のみtrue
	 */
	public static boolean isAlreadyReadStatus(Context context, long dataId) {

		final long start = System.currentTimeMillis();

		try {
            com.zenratia.Stats.sDBAccessingCount++;

			final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

			// 件数取得（dataId のみでOK）
			int count = getIntVal(db,
					"SELECT count(rid) FROM tab_record WHERE did == ?",
					new String[]{dataId + ""},
					0);

			MyLog.c("isAlreadyReadStatus: [" + count + "] elapsed[{elapsed}ms]", start);

			// A match in any tab and with any row_type counts, so a did stored under one tab reads
			// as already seen for every tab.
			return count != 0;
		}finally {
            com.zenratia.Stats.incClosedDBAccessCount();
		}
	}

	/**
	 * レコードの削除
	 *
	 * @param db
	 * @param tabId
	 * @param rowType
	 * @param did
	 */
	public static boolean deleteTabRecord(SQLiteDatabase db, long tabId, int rowType, long did) {
		boolean ret = true;

		try {
			MyLog.b("DELETE [" + tabId + "][" + rowType +"][" + did + "]");

			// execSQL reports no affected-row count. true therefore means only that no
			// SQLException occurred, even if no row matched.
			db.execSQL("DELETE FROM tab_record WHERE tabid=? AND row_type=? AND did=?",
					new Object[] {
							tabId,
							rowType,
							did
					});
		} catch (SQLException e) {
			MyLog.i(e);
			ret = false;
		}

		return ret;
	}

	public static boolean deleteTabRecord(SQLiteDatabase db, long rid) {
		boolean ret = true;

		try {
			MyLog.b("DELETE: rid[" + rid + "]");

			// As in the overload above, true is returned even when no row has this rid.
			db.execSQL("DELETE FROM tab_record WHERE rid=?", new Object[] {rid});
		} catch (SQLException e) {
			MyLog.i(e);
			ret = false;
		}

		return ret;
	}

	public static boolean hasTabRecord(SQLiteDatabase db, long tabId, int rowType, long did) {
		// The filter uses the same three columns as tab_record_uk1, so at most one row can match.
		final Cursor cur = db.rawQuery(
				"SELECT rid FROM tab_record WHERE tabid=? AND row_type=? AND did=?",
				new String[]{tabId + "",  rowType + "", did + ""});

		cur.moveToFirst();

		boolean ret = (cur.getCount() > 0);

		cur.close();

		return ret;
	}

	public static boolean doVacuum(SQLiteDatabase db) {
		MyLog.b("MyDatabaseUtil.doVacuum");

		try {
			// VACUUM rebuilds the whole file and cannot run inside an open transaction. A failure
			// is only logged, and true is returned regardless.
			db.execSQL("VACUUM");
		} catch (SQLException e) {
			MyLog.i(e);
		}

		return true;
	}

    public static int doRemoveRawData(SQLiteDatabase db) {
        // A null where clause deletes every row, and the returned value is the number of rows
        // removed.
        int rows = db.delete("raw_data", null, null);
        return rows;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void beginTransactionNonExclusive(SQLiteDatabase db) {
        // This starts a transaction in IMMEDIATE mode, which needs API 11. The caller must end it
        // with endTransaction, calling setTransactionSuccessful first if the changes are to be
        // kept.
        db.beginTransactionNonExclusive();
    }
}
