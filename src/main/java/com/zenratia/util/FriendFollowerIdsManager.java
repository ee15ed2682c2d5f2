/*
 * Keeps the ids the account follows and the ids that follow it in two in-memory sets, which
 * callers query by id. load() starts an inner background task. After a 1.5 second pause, that task
 * tries to fill both sets from per-account cache files of raw 8-byte longs. When either file is
 * missing, expired, forced out or unreadable, the task instead writes whatever the sets hold now
 * back to both files. The task is an inner class, so it changes this manager's sets directly, and
 * it calls the listener when it finishes.
 */
package com.zenratia.util;

import android.content.Context;
import android.os.SystemClock;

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
 * フレンド/フォロワーのIDを管理するクラス。
 */
public class FriendFollowerIdsManager {

    public static final int FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX = 70000;

    public interface OnLoadedListener {
        void onLoaded(boolean firstLoaded);
    }

    /**
     * Ids the account follows. The cache loader and putFakeFollowingUser fill it, and isFollowing
     * reads it.
     */
    public final HashSet<Long> mFriendsIds = new HashSet<>();
    /**
     * Ids that follow the account. The cache loader and putFakeFollowerUser fill it, and
     * isFollowed reads it.
     */
    public final HashSet<Long> mFollowersIds = new HashSet<>();

    public FriendFollowerIdsManager() {
    }

    public void clear() {
        mFriendsIds.clear();
        mFollowersIds.clear();
    }

    public boolean isFollowed(long accountId) {
        return mFollowersIds.contains(accountId);
    }

    public boolean isFollowing(long accountId) {
        return mFriendsIds.contains(accountId);
    }

    public boolean isLoaded() {
        // Counts as loaded when at least one set is non-empty. An account with no friends and no
        // followers therefore never reads as loaded.
        return mFriendsIds.size() >= 1 || mFollowersIds.size() >= 1;
    }

    public void load(Context context, long accountId, boolean forceReload, OnLoadedListener onLoadedListener) {

        // Returns at once. The work runs through parallelExecute, and the listener is called later
        // from onPostExecuteWithContext.
        new FriendFollowerIdsLoadTask(context, accountId, forceReload, onLoadedListener).parallelExecute();
    }

    public void putFakeFollowerUser(long userId) {
        // Changes only the in-memory set. The cache files see this only if a later load task falls
        // back to saving.
        mFollowersIds.add(userId);
    }

    public void putFakeFollowingUser(long userId) {
        mFriendsIds.add(userId);
    }

    public void removeFakeFollowerUser(long userId) {
        mFollowersIds.remove(userId);
    }

    public void removeFakeFollowingUser(long userId) {
        mFriendsIds.remove(userId);
    }

    /**
     * Loader bound to one account. With the force-reload flag set, every cache read deletes its
     * file and reports failure.
     */
    public class FriendFollowerIdsLoadTask extends MyMastodonAsyncTask<Void, Void, Boolean> {

        public final long mAccountId;
        public final boolean mForceReload;
        public final OnLoadedListener mOnLoadedListener;

        public FriendFollowerIdsLoadTask(Context context, long accountId, boolean forceReload, OnLoadedListener onLoadedListener) {
            super(context);

            mAccountId = accountId;
            mForceReload = forceReload;
            mOnLoadedListener = onLoadedListener;
        }

        /**
         * ローカルキャッシュからのロード
         *
         * @return true:読み込み成功
         */
        private boolean loadFromLocalCacheFile() {
            // Friends are read first. If that fails, followers are not attempted. If followers
            // fail after that, the friends set keeps the ids just read.
            if (!loadLocalCacheFile(true, "friends_" + mAccountId + ".dat")) {
                return false;
            }
            if (!loadLocalCacheFile(false, "followers_" + mAccountId + ".dat")) {
                return false;
            }

            return true;
        }

        /**
         * Reads one cache file into the set chosen by isFriends. Returns false without touching
         * the set when the file is absent, force-deleted or stale.
         */
        private boolean loadLocalCacheFile(boolean isFriends, String fileName) {
            final long startTime = System.currentTimeMillis();

            final File file = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, fileName);
            if (file == null || !file.exists()) {
                MyLog.log("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: file not found[" + fileName + "]");
                return false;
            }
            if (mForceReload) {
                MyLog.log("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: 強制リロードモードなので削除する[" + fileName + "]");
                file.delete();
                return false;
            }

            // Two days in seconds is 60*60*24*2 = 172800. A file last modified 50 hours ago has
            // 180000 s elapsed, so it is deleted.
            final long lastModifiedFor2Days = 60 * 60 * 24 * 2; // 有効期限は2日以内
            final long elapsedSec = (System.currentTimeMillis() - file.lastModified()) / 1000;
            if (elapsedSec > lastModifiedFor2Days) {
                MyLog.log("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: キャッシュファイルが数日経過しているので削除する[" + fileName + "] elapsed[" + elapsedSec + "s]");
                file.delete();
                return false;
            }

            MyLog.log("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: cache file [" + fileName + "] elapsed[" + elapsedSec + "s]");

            DataInputStream in = null;
            try {
                // The counter goes up before the open, and the finally block calls the matching
                // close counter, so the pair stays balanced even if the open throws.
                Stats.sLocalAccessingFiles++;
                in = new DataInputStream(new FileInputStream(file));

                int count = 0;
                if (isFriends) {
                    // The set is cleared only after the file passed the checks. The file is a bare
                    // run of big-endian longs with no header, read until no bytes remain, so a
                    // 24-byte file yields three ids. A trailing fragment shorter than 8 bytes
                    // makes readLong throw, which leaves the set partly filled and returns false.
                    mFriendsIds.clear();
                    while (in.available() > 0) {
                        final long id = in.readLong();
                        mFriendsIds.add(id);
                        count++;
                    }
                } else {
                    mFollowersIds.clear();
                    while (in.available() > 0) {
                        final long id = in.readLong();
                        mFollowersIds.add(id);
                        count++;
                    }
                }

                MyLog.logWithElapsed("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: " + (isFriends? "friends" : "followers") + " cache file loaded " +
                        count + " ids [{elapsed}ms]", startTime);
            } catch (Exception e) {
                MyLog.printStackTrace(e);
                return false;

            } finally {
                DeviceProperties.closeQuietly(in);
                Stats.incClosedLocalAccessingFiles();
            }

            return true;
        }

        /**
         * Overwrites one cache file with the chosen set's ids in iteration order. The file's new
         * modification time restarts the two-day expiry. A null file location returns false.
         */
        private boolean saveLocalCacheFile(boolean isFriends, String fileName) {
            final long startTime = System.currentTimeMillis();

            MyLog.log("FriendFollowerIdsLoadTask.saveLocalCacheFile: file[" + fileName + "]");

            final File file = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, fileName);
            if (file == null) {
                MyLog.log("FriendFollowerIdsLoadTask.saveLocalCacheFile: cannot save[" + fileName + "]");
                return false;
            }
            if (file.exists()) {
                file.delete();
            }

            DataOutputStream out = null;
            try {
                Stats.sLocalAccessingFiles++;
                out = new DataOutputStream(new FileOutputStream(file));

                int size;
                if (isFriends) {
                    for (Long id : mFriendsIds) {
                        out.writeLong(id);
                    }
                    size = mFriendsIds.size();
                } else {
                    for (Long id : mFollowersIds) {
                        out.writeLong(id);
                    }
                    size = mFollowersIds.size();
                }

                MyLog.logWithElapsed("FriendFollowerIdsLoadTask.saveLocalCacheFile: " + (isFriends? "friends" : "followers") + " cache file saved " + size + " ids [{elapsed}ms]", startTime);
            } catch (Exception e) {
                MyLog.printStackTrace(e);
                return false;

            } finally {
                DeviceProperties.closeQuietly(out);
                Stats.incClosedLocalAccessingFiles();
            }
            return true;
        }

        /**
         * ローカルキャッシュに保存。
         */
        private boolean saveToLocalCacheFile() {
            // Stops at the first failure, so the followers file is not written when the friends
            // file cannot be.
            if (!saveLocalCacheFile(true, "friends_" + mAccountId + ".dat")) {
                return false;
            }
            if (!saveLocalCacheFile(false, "followers_" + mAccountId + ".dat")) {
                return false;
            }

            return true;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Fixed 1.5 second pause before any cache access.
            SystemClock.sleep(1500);

            // When both files load, the sets now hold the cached ids and no save happens.
            if (loadFromLocalCacheFile()) {
                return true;
            }

            // Reached when either cache read failed. Whatever the sets hold at this point,
            // possibly nothing or only friends, is saved. The save result is ignored and true is
            // still returned.
            saveToLocalCacheFile();

            return true;
        }

        @Override
        public void onPostExecuteWithContext(Boolean result, Context context) {
            // A null result is passed on as false. Otherwise the listener gets the value from
            // doInBackground unchanged.
            mOnLoadedListener.onLoaded((result == null ? false : result));
        }
    }
}
