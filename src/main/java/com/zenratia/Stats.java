/*
 * Keeps debug counters for local files, database, Realm, network connections and image load tasks.
 * Each resource has a running count and a closed count. Closing increments the closed count under
 * sDebugGraphCountLock, and clearClosedCount later subtracts the closed counts from the running
 * ones, so each running count holds what is still open.
 */
package com.zenratia;

public class Stats {
	/**
	 * デバッグ情報用：ローカルファイルアクセス数
	 */
	public static int sLocalAccessingFiles = 0;
	public static int sClosedLocalAccessingFiles = 0;
	public static void incClosedLocalAccessingFiles() {
		synchronized (sDebugGraphCountLock) {
			sClosedLocalAccessingFiles++;
		}
	}

	/**
	 * デバッグ用カウンタ同期ロック
	 */
	public static final Object sDebugGraphCountLock = new Object();

	/**
	 * DB アクセス数
	 */
	public static int sDBAccessingCount = 0;
	public static int sClosedDBAccessCount = 0;
	public static void incClosedDBAccessCount() {
		synchronized (sDebugGraphCountLock) {
			sClosedDBAccessCount++;
		}
	}

	/**
	 * Realm アクセス数
	 */
	public static int sRealmAccessingCount = 0;
	public static int sClosedRealmAccessCount = 0;
	/**
	 * Increments the closed Realm count, not the running one.
	 */
	public static void incRealmAccessCount() {
		synchronized (sDebugGraphCountLock) {
			sClosedRealmAccessCount++;
		}
	}

	/**
	 * デバッグ情報用：ネットワークアクセス数（同時接続数のこと）
	 */
	public static int sNetworkConnections = 0;
	public static int sClosedNetworkConnections = 0;
	public static void incClosedNetworkConnections() {
		synchronized (sDebugGraphCountLock) {
			sClosedNetworkConnections++;
		}
	}

	/**
	 * 画像ロード用スレッド数
	 */
	public static int sImageLoadTaskCount = 0;
	public static int sClosedImageLoadTaskCount = 0;
	public static void incClosedImageLoadTaskCount() {
		synchronized (sDebugGraphCountLock) {
			sClosedImageLoadTaskCount++;
		}
	}

	/**
	 * Derived without clearing: for 7 started and 4 closed tasks it returns 3. clearClosedCount
	 * leaves these two image counters untouched.
	 */
	public static int imageLoadTaskCount() {
		return sImageLoadTaskCount - sClosedImageLoadTaskCount;
	}

	/**
	 * 各カウントをクリアする
	 */
	public static void clearClosedCount() {
		synchronized (sDebugGraphCountLock) {
		sLocalAccessingFiles -= Stats.sClosedLocalAccessingFiles;
		Stats.sClosedLocalAccessingFiles = 0;

		sNetworkConnections -= Stats.sClosedNetworkConnections;
		Stats.sClosedNetworkConnections = 0;

		// Example: 5 running and 3 closed database accesses become 2 and 0.
		sDBAccessingCount -= sClosedDBAccessCount;
		sClosedDBAccessCount = 0;

		sRealmAccessingCount -= sClosedRealmAccessCount;
		sClosedRealmAccessCount = 0;
		}
	}
}
