/*
 * Fetches one page of Mastodon statuses for a timeline fragment, choosing the endpoint from the
 * fragment's pane type. It stores the page with its raw JSON through MastodonLoadTaskUtil and then
 * reflects it into the list on the UI thread. The background step runs in
 * doInBackgroundWithInstanceFragment. onPostExecuteWithContextFragment touches the UI only after
 * checking that the fragment is alive, that clearing its current task succeeds, and that the
 * activity is in the foreground. It then starts AutoDeleteOldRecordsTask, which counts stale
 * tab_record and user_info rows and starts OldTabRecordDeleteTask or OldUserInfoDeleteTask when
 * they are needed.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.ui.fragments.NewDataReflector;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.method.Accounts;
import com.miderix.mastodon4j.api.method.Favourites;
import com.miderix.mastodon4j.api.method.Public;
import com.miderix.mastodon4j.api.method.Timelines;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * Mastodon の読み込みタスク
 */
public class MastodonLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Pageable<Status>, TimelineFragment> {

    /**
     * Paging range passed to whichever API call is made, and passed again to NewDataReflector
     * together with the result.
     */
    public Range mRange;

    public MastodonLoadTask(TimelineFragment fragment, Range range) {
        super(fragment);
        mRange = range;
    }

    /**
     * Background check started after each UI update. It only counts rows; the actual deletes are
     * handed to separate tasks that run later.
     */
    public static class AutoDeleteOldRecordsTask extends MyAsyncTask<Void, Void, Void> {

        // タスク削除状況確認用
        public final WeakReference<TimelineFragment> mFragmentRef;

        /**
         * Activity used to open the database and, when user_info is missing, to recreate that
         * table.
         */
        public final ZenraTiaBase mTp;
        public final String mTabKey;

        public AutoDeleteOldRecordsTask(TimelineFragment fragment, ZenraTiaBase tp, String tabKey) {
            mTp = tp;
            mTabKey = tabKey;
            // Held weakly so a pending task does not keep a destroyed fragment alive;
            // doInBackground checks it after its 500 ms wait.
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Void doInBackground(Void... params) {

            // 少し待ってから処理する
            SystemClock.sleep(500);

            // タスク削除状況確認
            if (mFragmentRef.get() == null) {
                // The fragment was collected during the wait, so there is nothing to check.
                return null;
            }
            final TimelineFragment fragment = mFragmentRef.get();

            final long t1 = System.currentTimeMillis();

            try {
                // Paired with incClosedDBAccessCount in the finally block, so each access is
                // closed out even when a query throws.
                Stats.sDBAccessingCount++;

                SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(mTp);

                // まだ読み込んでいない内部保存レコードがある場合、古い内部保存レコードを自動的に消す
                final long tabId = fragment.getTabIdOrCreate(mTp);
                // Rows of this tab with a did below this id are stored but older than the last
                // shown item. With a last id of 500, rows with did 120 and 480 both count.
                final long largestDataId = fragment.getLastListViewItemDataId(); // 現在表示しているデータ
                // The default 0 applies when the query yields no value, and a count of 0 skips the
                // delete.
                final int notLoadedRecordCount = MyDatabaseUtil.getIntVal(db,
                        "SELECT count(rid) FROM tab_record WHERE tabid=? AND did < ?",
                        new String[]{"" + tabId, "" + largestDataId},
                        0);
                MyLog.b("未ロードデータ件数: " + notLoadedRecordCount);

                // Even one such row starts OldTabRecordDeleteTask. That task waits 3 s and rereads
                // the last id before deleting.
                if (notLoadedRecordCount > 0) {
                    // 古いデータの削除処理実行
                    new OldTabRecordDeleteTask(fragment, notLoadedRecordCount, tabId).parallelExecute();
                }

                MyLog.e("checked not-loaded records[" + notLoadedRecordCount + "][" + mTabKey + "] elapsed[{elapsed}ms]", t1);

                // ---- ユーザ情報テーブルも削除

                try {
                    // 新しい方から1000件を除いた先頭の updated_at
                    final long targetUpdatedAt = MyDatabaseUtil.getLongVal(db,
                            "SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?",
                            new String[]{"" + 1000},
                            0L);

                    // targetUpdatedAt is the updated_at of the 1001st newest row (OFFSET 1000);
                    // with 1000 rows or fewer the default 0 is used, so no row is older and the
                    // count is 0. Rows with a nonzero last_mentioned_at are never counted.
                    final int updatedOld = MyDatabaseUtil.getIntVal(db,
                            "SELECT count(user_id) FROM user_info WHERE updated_at < ? AND last_mentioned_at=0",
                            new String[]{"" + targetUpdatedAt},
                            0);
                    // More than 10 stale rows are needed, so exactly 10 old rows stay until a
                    // later check finds more.
                    if (updatedOld > 10) {
                        // 削除実行
                        new OldUserInfoDeleteTask(fragment, targetUpdatedAt).parallelExecute();
                    }

                    MyLog.e("checked not deleted user_info records[" + updatedOld + "][" + targetUpdatedAt + "] elapsed[{elapsed}ms]", t1);

                } catch (SQLiteException e) {
                    // Only a missing user_info table is handled here: it is recreated on a
                    // writable connection, and this run skips the user_info check. Any other
                    // SQLite error is rethrown after the finally block closes out the counter.
                    if (e.getMessage().contains("no such table: user_info")) {
                        // テーブルがない場合
                        MyLog.n("force re-create 'user_info' table");

                        SQLiteDatabase db2 = MyDatabaseUtil.getWritableDatabaseWithRetry(mTp);
                        MyDatabaseUtil.DatabaseHelper.createUserInfo(db2);
                    } else {
                        throw e;
                    }
                }
            } finally {
                Stats.incClosedDBAccessCount();
            }
            return null;
        }
    }

    /**
     * Runs off the UI thread. It calls the endpoint for the pane type, collects each JSON body
     * through doOnJson, saves the page and returns it. It returns null when the pane type is
     * unsupported, when there is no result, or when loading was stopped.
     */
    @Override
    public Pageable<com.miderix.mastodon4j.api.entity.Status> doInBackgroundWithInstanceFragment(final MastodonClient client, final TimelineFragment fragment, String... params) {

        fragment.trackPageView("/mastodon/" + fragment.getPaneType());

        final PaneInfo paneInfo = fragment.getPaneInfo();
        final long t1 = System.currentTimeMillis();

        // 取得した JSON を収集する
        final ArrayList<String> jsonArray = new ArrayList<>();
        // Bodies are appended in arrival order. saveToDatabase pairs them with statuses by index
        // and skips the pairing when the counts differ.
        final MastodonRequest.Action1<String> jsonCollector = new MastodonRequest.Action1<String>() {
            @Override
            public void invoke(String body) {
                jsonArray.add(body);
            }
        };
        Pageable<com.miderix.mastodon4j.api.entity.Status> result = null;
        String apiCallName = null;

        Timelines timelines;
        Public mastodonPublic;
        // Only HOME, LOCAL_TIMELINE, PUBLIC_TIMELINE, USER_STATUSES and FAVORITE call the API;
        // other pane types leave result and apiCallName null.
        switch(fragment.getPaneType()) {
        case HOME:
            timelines = new Timelines(client);
            result = timelines.getHome(mRange).doOnJson(jsonCollector).execute();
            apiCallName = "getHome";
            break;

        case LOCAL_TIMELINE:
            mastodonPublic = new Public(client);
            result = mastodonPublic.getLocalPublic(mRange).doOnJson(jsonCollector).execute();
            apiCallName = "getLocalPublic";
            break;
        case PUBLIC_TIMELINE:
            mastodonPublic = new Public(client);
            result = mastodonPublic.getFederatedPublic(mRange).doOnJson(jsonCollector).execute();
            apiCallName = "getFederatedPublic";
            break;

        case USER_STATUSES:
            final long mediaUserId = paneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1L);
            // A TARGET_ACCOUNT_ID of -1, which is also the default when the parameter is unset,
            // means the tab's own account.
            final long targetAccountId = (mediaUserId == -1L) ? fragment.getTabAccountUserId() : mediaUserId;

            // メディアのみか
            final boolean onlyMedia = (paneInfo.getParamAsLong("MEDIA_ONLY", 0L) != 0L);

            Accounts accounts = new Accounts(client);
            result = accounts.getStatuses(targetAccountId, onlyMedia, false, false, mRange).doOnJson(jsonCollector).execute();
            apiCallName = "getStatuses";
            break;
        case FAVORITE:
            Favourites favourites = new Favourites(client);
            result = favourites.getFavourites(mRange).doOnJson(jsonCollector).execute();
            apiCallName = "getFavorites";
            break;
        default:
            // 対象外のタイプは null
            break;
        }
        // Request timing is recorded only when an endpoint was actually called.
        if (apiCallName != null) {
            fragment.setLastTwitterRequestProfile(apiCallName, t1);
        }
        MyLog.e("api call end [" + paneInfo.getTabKey()
                + "][" + (result == null ? "-" : result.getPart().size()) + "] elapsed[{elapsed}ms]", t1);

        if (result == null) {
            MyLog.n("result is null");
            return null;
        }

        // If the fragment stopped loading while the request ran, the page is discarded before
        // anything is written to the database.
        if (!fragment.isLoading()) {
            MyLog.q("task canceled");
            return null;
        }

        // データベースに登録
        MastodonLoadTaskUtil.saveToDatabase(fragment.getActivity(), paneInfo.getTabKey(),
                result.getPart(),
                jsonArray, fragment.mTabAccountId,
                paneInfo.getCacheFilename());

        return result;
    }

    /**
     * Runs on the UI thread with the fetched page, or with null on failure or cancellation.
     */
    @Override
    public void onPostExecuteWithContextFragment(final Pageable<com.miderix.mastodon4j.api.entity.Status> statuses,
                                                  final Context context,
                                                  final TimelineFragment fragment) {

        final long t1 = System.currentTimeMillis();
        final String tabKey = fragment.getPaneInfo().getTabKey();

        // タブがフラグメントごと消された or Userの切り替え検出時は中断
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // currentTask をクリアする
        if (!fragment.unsetCurrentTask(this)) {
            // A false return means this task is no longer the fragment's current task, so its
            // result is dropped.
            return;
        }

        if (statuses != null) {
            // The load time advances only on success, so a failed request keeps the previous time.
            fragment.mLastLoadedTime = System.currentTimeMillis(); // 読込み完了時刻記録
            MyLog.b(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (TwitterLoadTask)");
        }

        // アクティビティがない、またはバックグラウンドの場合は以降の処理を行わない
        final ZenraTiaBase tp = fragment.getZenraTiaActivity();
        // In the background the method stops here: the list, the swipe indicator and cleanup are
        // skipped, while mLastLoadedTime has already been set.
        if (tp == null || !tp.mIsForeground) {
            MyLog.t("バックグラウンドなので終了する");
            return;
        }

        // A null page still continues below: the refresh indicator is turned off and
        // NewDataReflector receives null.
        if (statuses == null) {
            // エラー表示
            showCommonMastodonErrorMessageToast();
        }

        // swipe をオフにする
        fragment.setSwipeRefreshLayoutRefreshing(false);

        // リストに反映
        new NewDataReflector(fragment).reflectNewDataToList(statuses, mRange);

        tp.onZenraTiaPageLoaded();

        MyLog.e("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", t1);

        // 古いデータを自動的に削除する
        new AutoDeleteOldRecordsTask(fragment, tp, tabKey).parallelExecute();

        MyLog.e("done [" + tabKey + "] elapsed[{elapsed}ms]", t1);

        // ---- GA トラッカーの送信
        TPUtil.dispatchGATracker();
    }
};
