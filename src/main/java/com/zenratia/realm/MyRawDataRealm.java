/*
 * Static helpers for a Realm raw-JSON store, most of which return constant results (0, null or
 * false) or do nothing, so callers routed here see an empty store. setFallbackToSQLiteFlag
 * persists a preference that records a failure and logs out-of-memory cases, and createPk packs a
 * row type and id into one numeric key.
 */
package com.zenratia.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.zenratia.App;
import com.zenratia.TPConfig;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.api.entity.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.quasatro.util.MyLog;

/**
 * Realm への Raw データ保存ヘルパー
 */
@SuppressWarnings("ConstantConditions")
public class MyRawDataRealm {

    /**
     * Held weakly so that storing a Context here does not keep it from being garbage-collected.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static WeakReference<Context> myContextForConfigurationRef;

    public static long getRealmFileSize(Context context) {
        return 0L;
    }

    /**
     * The flag is written before the message is examined, so it is persisted even when the message
     * is null; the OOM check upper-cases both sides with Locale.US to compare case-insensitively
     * regardless of device locale.
     */
    public static void setFallbackToSQLiteFlag(Context context, Throwable t) {

        MyLog.n("setFallbackToSQLiteFlag");

        // 原因を記録
        MyLog.n(" reason:[" + t.getMessage() + "]");

        // 今後は SQLite 保存に切り替える
        SharedPreferences.Editor edit = TPConfig.getSharedPreferences(context).edit();
        edit.putBoolean("RealmOOMDetected", true);
        TPUtil.doSharedPreferencesEditorApplyOrCommit(edit);

        String message = t.getMessage();

        // Crashlytics ログに記録
        if (message != null) {
            // OOM 検出
            if (message.toUpperCase(Locale.US).contains("Out of memory".toUpperCase(Locale.US))) {
                MyLog.j("OOM Detected");
                try {
                    // Any Throwable from the report is caught and logged so the method still
                    // returns normally; the size shown comes from getRealmFileSize, which yields 0
                    // here.
                    App.logToCrashlytics("OOM Detected, DB Size=[" + (getRealmFileSize(context) / 1024) + "KB]");
                } catch (Throwable e) {
                    MyLog.i(e);
                }
            }
        }
    }

    public static boolean saveRawJson(Context context, int rowType, long did, String jsonStr) {

        // A null string is logged and rejected, and a non-null one also yields false.
        if (jsonStr == null) {
            MyLog.w("json is null");
            return false;
        }

        return false;
    }

    public static String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase sdb) {
        return null;
    }

    public static int loadRawDataToMap(@NonNull Context context,
                                int args_rowType,
                                @NonNull ArrayList<Long> idSet,
                                @NonNull HashMap<Long, Status> targetMap) {
        return 0;
    }

    public static String loadRawJson(Context context, int rowType, long did) {

        return null;
    }

    /**
     * Example: did 123 with rowType 1 gives 1231; distinct pairs give distinct keys only while
     * rowType stays within 0 to 9.
     */
    public static long createPk(int rowType, long did) {
        return did * 10 + rowType;
    }

    public static boolean isValidDB(Context context) {

        return false;
    }

    public static void compactRealmFile(Context context) {

    }

    public static void deleteRealmFile(Context context) {

    }
}
