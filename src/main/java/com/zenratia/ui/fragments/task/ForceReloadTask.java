/*
 * Wipes the locally held data of a timeline pane and then reloads it from scratch. The background
 * step deletes the pane's cache file, restarts the friend/follower id load for follow and follower
 * panes, clears the app-wide and image caches, and deletes the tab's stored records. A progress
 * dialog is shown before the background work and closed first thing afterwards. Only if the
 * fragment is still alive for the same user are its displayed items cleared, the adapter notified
 * and a reload started, so the reload runs against the emptied stores.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.AppBase;
import com.zenratia.ImageCache;
import com.zenratia.PaneInfo;
import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.domain.PaneType;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.MyMastodonAsyncTask;

import java.io.File;

import jp.quasatro.util.MyLog;

public class ForceReloadTask extends MyMastodonAsyncTask<Void, Void, Void> {

    public TimelineFragment mFragment;

    public ForceReloadTask(TimelineFragment fragment, Context context) {
        super(context);
        mFragment = fragment;
    }

    /**
     * Deletes the tab's rows from tab_record, then calls the raw data cleanup on the same
     * database. A tab id of -1 or a null database skips all work, and the access counter is bumped
     * only once a database is obtained, so it stays paired with incClosedDBAccessCount.
     */
    public void doDeleteTableRecords(long begin, Context context) {
        long tabId = mFragment.getTabIdOrCreate(context);
        if (tabId != -1) {
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
            if (db == null) {
                return;
            }

            Stats.sDBAccessingCount++;

            // tab_record の削除
            {
                int ret = db.delete("tab_record", "tabid=?",
                        new String[] {tabId + ""});
                MyLog.c("ForceReloadTask: tab_record deleted [" + ret + "] [{elapsed}ms]", begin);
            }

            RawDataUtil.doRemoveOldAndNotRelatedRawData(context, db);
            MyLog.c("ForceReloadTask: raw_data deleted [{elapsed}ms]", begin);

            Stats.incClosedDBAccessCount();
        }
    }

    @Override
    public Void doInBackground(Void... params) {

        long begin = System.currentTimeMillis();

        PaneInfo paneInfo = mFragment.getPaneInfo();
        if (paneInfo == null) {
            return null;
        }

        // cache file
        {
            String cacheFilename = paneInfo.getCacheFilename();
            if (cacheFilename != null) {
                File cacheFile = mFragment.getTabAccountCacheFile(cacheFilename);
                if (cacheFile != null) {
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                }
            }
            MyLog.c("ForceReloadTask: cache file deleted[{elapsed}ms]", begin);
        }

        // friend/follower ids
        if (paneInfo.type == PaneType.FOLLOW || paneInfo.type == PaneType.FOLLOWER) {
            // Only follow and follower panes refresh the friend/follower ids; the log below calls
            // this a forced reload, started with true.
            mFragment.getZenraTiaActivity().loadFriendFollowerIds(true);
            MyLog.c("ForceReloadTask: start force reload of friend/follower ids[{elapsed}ms]", begin);
        }

        // アプリのキャッシュの削除
        AppBase.clearAllCache();

        // 画像キャッシュの削除
        ImageCache.clear();
        MyLog.c("ForceReloadTask: app all cache cleared[{elapsed}ms]", begin);

        // 当該Tabのデータを削除
        doDeleteTableRecords(begin, mFragment.getActivity());

        return null;
    }

    @Override
    public void onPostExecuteWithContext(Void result, Context context) {

        // Closed before the liveness check, so the dialog is dismissed even when the fragment is
        // gone and nothing else runs.
        myCloseProgressDialog();

        if (mFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // 表示データのクリア
        mFragment.clearUIData();

        // 表示を更新する
        if (mFragment.mAdapter != null) {
            // Notifying right after clearUIData makes the list show empty until doReload fills it
            // again.
            mFragment.mAdapter.notifyDataSetChanged();
        }

        // リロード
        MyLog.b("** ForceReloadTask: 削除完了後のリロード開始");
        mFragment.doReload();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        myShowProgressDialog(mFragment.getActivity(), "Loading...");
    }
}
