/*
 * Keeps an in-memory set of user ids and saves it per account as a cache file of raw longs. load
 * starts NoRetweetsIdsLoadTask, which fills the set from that file unless a forced reload or an
 * age over 48 hours deletes it. In that case it calls loadFromAPI and saves the file, then reports
 * success to an OnLoadedListener. save writes the file on a background task after 300 ms, while
 * saveBlocking writes it on the calling thread. Both inner task classes read and write the outer
 * mIds directly.
 */
package com.zenratia.util;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.Stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

import jp.quasatro.util.MyLog;

/**
 * リツイートを取得しないアカウント一覧
 */
public class NoRetweetsIdsManager {

    @NonNull
    public final HashSet<Long> mIds = new HashSet<>();

    public interface OnLoadedListener {
        void onLoaded(boolean result);
    }

    public void clear() {
        mIds.clear();
    }

    public HashSet<Long> getRawHash() {
        return mIds;
    }

    /**
     * ID が含まれているかどうかチェックする
     */
    public boolean isMuting(long userId) {
        return mIds.contains(userId);
    }

    public void add(long userId) {
        mIds.add(userId);
    }

    public void remove(long userId) {
        mIds.remove(userId);
    }

    public boolean isLoaded() {
        // Based only on size: an empty set reports false even after an empty file loads
        // successfully.
        return mIds.size() >= 1;
    }

    public void save(Context context, long accountId) {
        new NoRetweetsIdsSaveTask(context, accountId).parallelExecute();
    }

    public void saveBlocking(Context context, long accountId) {
        // Writes on the caller's thread to the same file name the tasks use.
        saveLocalCacheFile(LOCAL_FILE_PREFIX + accountId + ".dat", context, accountId);
    }

    public void load(Context context, long accountId, boolean force_reload, final OnLoadedListener onLoadedListener) {
        // Completion arrives through onLoadedListener on the UI thread; if the context is released
        // first, the listener is not called.
        new NoRetweetsIdsLoadTask(context, accountId, force_reload, onLoadedListener).parallelExecute();
    }

    /**
     * Full name is the prefix plus account id plus ".dat"; account 42 gives
     * "no_retweets_ids_42.dat".
     */
    public static final String LOCAL_FILE_PREFIX = "no_retweets_ids_";

    public class NoRetweetsIdsLoadTask extends MyMastodonAsyncTask<Void,Void,Boolean> {
        public final long mAccountId;
        public final boolean mForceReload;
        public final OnLoadedListener mOnLoadedListener;

        public NoRetweetsIdsLoadTask(Context context, long accountId, boolean force_reload, final OnLoadedListener onLoadedListener) {
            super(context);
            mAccountId = accountId;
            mForceReload = force_reload;

            mOnLoadedListener = onLoadedListener;
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            SystemClock.sleep(200);

            // キャッシュファイルから読み込み
            if (loadFromLocalCacheFile()) {
                return true;
            }

            // キャッシュ読み込み失敗の場合は API から読み込む
            SystemClock.sleep(1500);

            // Reached only when the cache is missing, stale, unreadable or force-deleted; success
            // also rewrites the cache file.
            if (loadFromAPI()) {
                // ファイルに保存して終える
                saveToLocalCacheFile();
                return true;
            } else {
                // Null rather than false; onPostExecuteWithContext maps both to false.
                return null;
            }
        }

        private boolean loadFromAPI() {
            final long start = System.currentTimeMillis();

            return true;
        }

        /**
         * The listener gets true only for Boolean.TRUE; a null result reports false.
         */
        @Override
        public void onPostExecuteWithContext(Boolean result, Context context) {
            // 成否を通知
            mOnLoadedListener.onLoaded(result != null && result);
        }

        private boolean saveToLocalCacheFile() {
            return saveLocalCacheFile(LOCAL_FILE_PREFIX + mAccountId + ".dat", mContextRef.get(), mAccountId);
        }

        private boolean loadFromLocalCacheFile() {
            return loadLocalCacheFile(LOCAL_FILE_PREFIX + mAccountId + ".dat");
        }

        private boolean loadLocalCacheFile(String filename) {
            final long start = System.currentTimeMillis();

            final File localCacheFile = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, filename);
            // A missing or unresolvable file returns false, which sends doInBackground on to the
            // API path.
            if (localCacheFile == null || !localCacheFile.exists()) {
                MyLog.verbose("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: file not found[" + filename + "]");
                return false;
            }

            // Deleting the file here means only the API path can repopulate it.
            if (mForceReload) {
                MyLog.debug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: 強制リロードモードなので削除する[" + filename + "]");
                localCacheFile.delete();
                return false;
            }

            // ファイルが古すぎないかチェック
            if (true) {
                // Age in seconds. The limit is 48 * 3600 = 172800 s, so a file last modified 50
                // hours ago (180000 s) is deleted and reported as a miss.
                final long elapsed = (System.currentTimeMillis() - localCacheFile.lastModified()) / 1000;
                if (elapsed > 48 * 3600) {
                    // 時間が経過しているので破棄する
                    MyLog.debug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsed + "s]");
                    localCacheFile.delete();
                    return false;
                }

                MyLog.debug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file [" + filename + "] elapsed[" + elapsed + "s]");
            }

            DataInputStream in = null;
            try {
                ++Stats.sLocalAccessingFiles;
                in = new DataInputStream(new FileInputStream(localCacheFile));

                // Cleared first so the set mirrors the file. If a read fails partway, the ids read
                // so far stay in the set and the method returns false.
                mIds.clear();

                int count = 0;
                // Each readLong takes 8 bytes, so a 24-byte file yields 3 ids; trailing bytes
                // shorter than 8 raise an exception, which is caught and gives false.
                while (in.available() > 0) {
                    final long userId = in.readLong();
                    mIds.add(userId);
                    ++count;
                }

                MyLog.logElapsed("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file loaded " + count + " ids [{elapsed}ms]", start);

            } catch (Exception e) {
                MyLog.i(e);
                return false;
            } finally {
                DeviceProperties.closeQuietly(in);
                // Balances the ++Stats.sLocalAccessingFiles above on every path through the try.
                Stats.incClosedLocalAccessingFiles();
            }

            return true;
        }
    }

    public class NoRetweetsIdsSaveTask extends MyMastodonAsyncTask<Void, Void, Boolean> {
        public final long mAccountId;

        public NoRetweetsIdsSaveTask(Context context, long accountId) {
            super(context);
            mAccountId = accountId;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // 少し待つ
            SystemClock.sleep(300);

            // Uses the same file name and writer as saveBlocking; the result only reaches the
            // empty onPostExecuteWithContext.
            return saveLocalCacheFile(LOCAL_FILE_PREFIX + mAccountId + ".dat", mContextRef.get(), mAccountId);
        }

        @Override
        public void onPostExecuteWithContext(Boolean result, Context context) {
        }
    }

    /**
     * Shared by saveBlocking and both tasks. Any existing file is deleted, then every id in mIds
     * is written as an 8-byte big-endian long in the set's iteration order, matching the readLong
     * loop in loadLocalCacheFile.
     */
    private boolean saveLocalCacheFile(String filename, Context context, long accountId) {
        final long start = System.currentTimeMillis();

        MyLog.verbose("NoRetweetsIdsLoadTask.saveLocalCacheFile: file[" + filename + "]");

        // 保存
        final File localCacheFile = TPUtil.getAccountCacheFile(context, accountId, filename);
        // An unresolvable cache path returns false without touching mIds.
        if (localCacheFile == null) {
            MyLog.verbose("NoRetweetsIdsLoadTask.saveLocalCacheFile: cannot save[" + filename + "]");
            return false;
        }
        if (localCacheFile.exists()) {
            localCacheFile.delete();
        }

        DataOutputStream out = null;
        try {
            ++Stats.sLocalAccessingFiles;

            // キャッシュファイルを書き込み
            out = new DataOutputStream(new FileOutputStream(localCacheFile));

            for (Long userId : mIds) {
                out.writeLong(userId);
            }

            MyLog.logElapsed("NoRetweetsIdsLoadTask.saveLocalCacheFile: cache file saved " + mIds.size() + " ids [{elapsed}ms]", start);

            return true;

        } catch (Exception e) {
            MyLog.i(e);
            return false;
        } finally {
            DeviceProperties.closeQuietly(out);
            Stats.incClosedLocalAccessingFiles();
        }
    }
}
