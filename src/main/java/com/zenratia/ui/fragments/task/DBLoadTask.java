/*
 * Restores a timeline tab from the local database when its fragment starts, then decides whether
 * to fetch fresh data. doInBackground claims the fragment's DB-load running flag and waits through
 * delayForTabLoad. It then reads the unread marker, the tab's records up to a limit, and the raw
 * statuses for records from the load start index into mStatusMap, checking after each step that
 * the fragment is still alive. onPostExecuteWithContext turns the records into status and paging
 * rows, restores the scroll position to the unread or search-target item, and may schedule an
 * auto-refresh. It then releases the running flag and marks the initial DB load done. An empty or
 * null result instead triggers a manual refresh after 100 ms.
 */
package com.zenratia.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.TPConfig;
import com.zenratia.db.DBLoadTaskUtil;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.db.TabRecord;
import com.zenratia.domain.PaneType;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.RecyclerViewUtil;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.util.MyMastodonAsyncTask;
import com.zenratia.util.PerfLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

/**
 * DBからタブのレコードを読み込む
 *
 *
 */
public class DBLoadTask extends MyMastodonAsyncTask<String, Void, List<TabRecord>> {

    /** 対象タイムライン */
    public final PaneInfo mPaneInfo;

    /**
     * Filled on the background thread by loadRawDataToMap and read by the post step; a record
     * whose did has no entry yields a StatusListData with a null status.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Long, com.miderix.mastodon4j.api.entity.Status> mStatusMap = new HashMap<>();

    public final TimelineFragment mFragment;

    /**
     * -1 means no unread position. getTabRecords sets it, the search target may override it in the
     * post step, and restoreInitialPosition runs only when it is 0 or more.
     */
    public long mUnreadDataId = -1;

    /** True when this run ended because another DB load held the running flag. */
    private boolean mSkippedAsDuplicate = false;

    public DBLoadTask(@NonNull TimelineFragment fragment, @NonNull Context context, PaneInfo paneInfo) {
        super(context);
        mFragment = fragment;
        mPaneInfo = paneInfo;
    }

    /**
     * A USER_STATUSES pane with a SEARCH_TARGET_STATUS_ID parameter gets a fixed 300 records, so a
     * search around the target has wide context. Otherwise the "timeline" tab and all other tabs
     * use their own configured counts.
     */
    private int _getLimit(String tabName) {
        PaneInfo mPaneInfo = this.mPaneInfo;
        if ((mPaneInfo.type == PaneType.USER_STATUSES) && mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L) != -1L) {
            // 前後ツイート検索モードの場合はたくさんの未読を対象がら
            return 300;
        }

        final int limit;
        if ("timeline".equals(tabName)) {
            limit = TPConfig.saveRecordCountForTimeline;
        } else {
            limit = TPConfig.saveRecordCountWithoutTimeline;
        }
        return limit;
    }

    /**
     * Returns null when no tab id can be obtained or when the fragment dies between steps; the
     * post step treats null like an empty database and starts a refresh.
     */
    private List<TabRecord> getTabRecords(@NonNull String defaultPageTitle, @NonNull ZenraTiaBase zenraTiaActivity) {
        // DBからタブ情報を取得
        long t0 = System.currentTimeMillis();

        final String tabName = mPaneInfo.getTabKey();
        final long tabId = mFragment.getTabIdOrCreate(zenraTiaActivity);
        // getTabIdOrCreate reports failure as -1, and nothing is read from the database in that
        // case.
        if (tabId == -1L) {
            return null;
        }

        //-----------------------------------------------------------------------------
        // 未読IDの取得
        //-----------------------------------------------------------------------------
        mUnreadDataId = MyDatabaseUtil.getUnreadDataId(zenraTiaActivity, tabId);
        MyLog.c("DBLoadTask: [" + defaultPageTitle + "] loaded unread did [" + mUnreadDataId + "][" + tabId + "] elapsed[{elapsed}ms]", t0);
        // The fragment is re-checked after each slow database step, so a closed screen stops the
        // work early instead of loading more data.
        if (!mFragment.isFragmentAlive()) {
            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        //-----------------------------------------------------------------------------
        // DBからデータを読み込む
        //-----------------------------------------------------------------------------
        int limit = _getLimit(tabName);
        MyLog.d("DBLoadTask: limit[" + limit + "]");
        List<TabRecord> tabRecordList
                = MyDatabaseUtil.getTabRecordList(zenraTiaActivity, tabId, tabName, limit);
        int _size = tabRecordList.size();

        // The first record's updatedAt becomes the fragment's last-loaded time; an empty list
        // leaves that time unchanged.
        if (_size > 0) {
            // 最終更新日時を更新
            mFragment.mLastLoadedTime = tabRecordList.get(0).updatedAt;
            MyLog.b(" LastLoadedTime updated[" + mFragment.mLastLoadedTime + "] (CacheFileLoadTask)");
        }
        MyLog.c("DBLoadTask: [" + defaultPageTitle + "] loaded tab records [" + tabId + "] elapsed[{elapsed}ms]", t0);
        if (!mFragment.isFragmentAlive()) {
            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        // 初期ロードする最初のインデックス
        final int loadStartIndex = DBLoadTaskUtil.getLoadStartIndex(tabRecordList, _size, mUnreadDataId);
        MyLog.c("DBLoadTask: [" + defaultPageTitle + "] load start cursor[" + loadStartIndex + "] elapsed[{elapsed}ms]", t0);
        if (!mFragment.isFragmentAlive()) {
            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        //-----------------------------------------------------------------------------
        // 生データをDBから読み込む
        //-----------------------------------------------------------------------------
        // 上記の初期ロードの最初のインデックス以降からDIDを大量に取得し生データをロードする
        ArrayList<Long> didList = RawDataUtil.getDidOfFirstNItem(tabRecordList, loadStartIndex);
        // Raw data is read only for the dids picked from the load start index onward; with none
        // picked, mStatusMap stays empty and every status row gets a null status.
        if (didList.size() > 0) {
            long t1 = System.currentTimeMillis();
            int tabSize = RawDataUtil.loadRawDataToMap(zenraTiaActivity, 0, didList, mStatusMap);
            MyLog.c("realm, DBLoadTask: [" + defaultPageTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + tabSize + "items] elapsed[{elapsed}ms]", t1);
        }

        if (!mFragment.isFragmentAlive()) {
            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }
        MyLog.c("DBLoadTask: [" + defaultPageTitle + "] loaded [" + mPaneInfo.getTabKey() + "] tabid=[" + tabId + "][" + tabRecordList.size() + "items] elapsed[{elapsed}ms]", t0);

        return tabRecordList;
    }

    /**
     * 初期位置を復元する
     *
     * @param defaultPageTitle 画面名
     */
    private void restoreInitialPosition(@NonNull String defaultPageTitle) {
        // Set to the unread id even when that id is not found in the list below.
        mFragment.mLastListViewDataId = mUnreadDataId;
        // Scrolling needs the view; before the swipe layout exists, only the data id above is
        // stored.
        if (mFragment.mSwipeRefreshLayout != null) {
            // 最終読み込み時点で未読の位置にスクロールする
            for (int i = 0; i < mFragment.mStatusList.size(); i++) {
                final ListData data = mFragment.mStatusList.get(i);
                if (data.getId() == mUnreadDataId) {
                    // 位置が見つかった
                    MyLog.d("[" + defaultPageTitle + "] 初期位置復帰[" + i + "] did=" + mUnreadDataId);

                    // A fixed 38 dp offset, converted to pixels, keeps the unread row a little
                    // below the top edge; the same value is kept as mLastListViewY.
                    int offsetTop = TkUtil.dpToPxInt(mFragment.getActivity(), 38);
                    RecyclerViewUtil.scrollToPositionWithOffset(mFragment.mRecyclerView, i, offsetTop);
                    mFragment.mLastListViewY = offsetTop;

                    // 前回保存位置を更新
                    mFragment.mLastUnreadItemIndex = i;

                    MyLog.d("[" + defaultPageTitle + "] 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]");

                    // 前回保存位置より前の項目はすべて未読に変更する
                    for (int j = 0; j <= mFragment.mLastUnreadItemIndex - 1; j++) {
                        mFragment.mStatusList.get(j).readStatus = ListData.ReadStatus.Unread;
                    }

                    // Only the first row with the unread id is used.
                    break;
                }
            }

        } else {
            MyLog.w("[" + defaultPageTitle + "] リストビュー生成前のため初期位置復帰不可");
        }
    }

    @Nullable
    @Override
    public List<TabRecord> doInBackground(String... params) {
        // The title is null when pane info is null, and the log lines then print "null".
        String defaultPageTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(mFragment.getActivity());

        PerfLogManager.LogItem perfLogItem = AppBase.sPerfLogManager.addLogItem(DBLoadTask.class.getSimpleName() + ":" + defaultPageTitle, "I");
        try {
            // A failed claim sets mSkippedAsDuplicate, so the post step returns without releasing
            // the flag the other task holds.
            if (!mFragment.setDBLoadTaskRunningFlag()) {
                // 初期ロード中なので終了
                MyLog.b("DBLoadTask: [" + defaultPageTitle + "] 多重実行防止のため終了");
                mSkippedAsDuplicate = true;
                return null;
            }

            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] start");
            // Past the claim, every early return gives null, and the post step still releases the
            // flag at its end.
            if (mPaneInfo == null) {
                return null;
            }

            ZenraTiaBase zenraTiaActivity = mFragment.getZenraTiaActivity();
            if (zenraTiaActivity == null) {
                return null;
            }

            // delayForTabLoad returning false aborts the load and sends the post step down the
            // refresh path.
            if (!mFragment.delayForTabLoad(getClass().getSimpleName())) {
                return null;
            }

            if (perfLogItem != null) {
                perfLogItem.addEvent("D");
            }

            return getTabRecords(defaultPageTitle, zenraTiaActivity);

        } finally {
            // Runs on every exit path, including the duplicate-run return, so each perf log item
            // is finished.
            if (perfLogItem != null) {
                perfLogItem.finish();
            }
        }
    }

    @Override
    public void onPostExecuteWithContext(@Nullable List<TabRecord> tabRecordList, @Nullable Context context) {
        String defaultPageTitle = (mPaneInfo == null) ? null : mPaneInfo.getDefaultPageTitle(mFragment.getActivity());

        // Uses mLastLoadedTime, which getTabRecords may have just set from the first record's
        // updatedAt; it is logged only when records were returned.
        long _elapsedSec = (System.currentTimeMillis() - mFragment.mLastLoadedTime) / 1000;

        if (tabRecordList != null) {
            MyLog.b("DBLoadTask.onPostExecute: [" + defaultPageTitle + "] elapsed[" + _elapsedSec + "sec]");
        }

        // The flag belongs to the other running task, so leave it and its results alone.
        if (mSkippedAsDuplicate) {
            return;
        }

        // This task holds the flag here, so it releases it before returning, skipping the list
        // build, the page-loaded signal and mInitialDBLoaded.
        if (mFragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            mFragment.unsetDBLoadTaskRunningFlag();
            return;
        }

        // Null and empty results are handled the same way, as a tab with no saved data.
        if (tabRecordList == null || tabRecordList.size() == 0) {
            MyLog.b("DBLoadTask: [" + defaultPageTitle + "] done : DBがないので自動ロードする");

            // 手動更新する
            final String paneTitle = defaultPageTitle;
            // Posted 100 ms later on the fragment's handler; the fragment is checked again inside
            // because it can end during the delay.
            mFragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mFragment.isFragmentAlive()) {
                        MyLog.w("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル(3)");
                        return;
                    }

                    mFragment.setSwipeRefreshLayoutRefreshing(true);
                    mFragment.onRefresh();
                }
            }, 100);

        } else {
            // makeList
            long t0 = System.currentTimeMillis();
            for (TabRecord record : tabRecordList) {
                // Row type 0 becomes a status row and row type 2 becomes a paging row; records
                // with any other row type add nothing.
                switch (record.rowType) {
                    case 0:
                        com.miderix.mastodon4j.api.entity.Status status = mStatusMap.get(record.did);

                        // Dids already in mLoadedIdSet are skipped, so duplicate records give one
                        // row; paging rows are not deduplicated.
                        if (mFragment.mLoadedIdSet.contains(record.did)) break;

                        ListData listData;
                        listData =  new StatusListData(record.did, status);
                        listData.readStatus = ListData.ReadStatus.Read; // DB読み出し分は既読扱い(未読は上位件数のみとする)
                        listData.setRecordId(record.rid);
                        mFragment.mStatusList.add(listData);

                        mFragment.mLoadedIdSet.add(record.did);

                        break;

                    case 2:
                        PagingListData pagingListData = PagingListData.loadRecordData(record);
                        mFragment.mStatusList.add(pagingListData);
                        break;
                }
            }
            MyLog.c("TwitterObjectFactory: {elapsed}ms [" + tabRecordList.size() + "objects]", t0);

            // リストの最後のローダーを残し、その他のローダーは削除する
            mFragment.resetLastPager();

            // スペーサを追加してリスト完成
            mFragment.addDummySpacer();

            // リストを更新
            if (mFragment.mAdapter != null) {
                mFragment.mAdapter.notifyDataSetChanged();
            }

            //-----------------------------------------------------------------------------
            // 初期位置復帰
            //-----------------------------------------------------------------------------
            long targetStatusId = -1L;
            // In search-around mode a target found among the records replaces the unread id, so
            // the scroll lands on it; a target not found leaves mUnreadDataId unchanged.
            if (mPaneInfo != null && mPaneInfo.type == PaneType.USER_STATUSES) {
                targetStatusId = mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L);
                if (targetStatusId != -1L) {
                    // 検索ヒットしたかチェック
                    for (TabRecord record : tabRecordList) {
                        if (record.did == targetStatusId) {
                            MyLog.d("found");
                            mUnreadDataId = targetStatusId;
                            break;
                        }
                    }
                }
            }

            // With the default -1, no position is restored and the list stays at its current
            // scroll.
            if(mUnreadDataId >= 0) {
                MyLog.b("DBLoadTask: [" + defaultPageTitle + "] 初期位置復帰 did=" + mUnreadDataId);
                restoreInitialPosition(defaultPageTitle);
            }

            //-----------------------------------------------------------------------------
            // 追加ロード
            //-----------------------------------------------------------------------------
            boolean autoLoad;
            // Search mode turns auto-load off whether or not the target was found among the
            // records.
            if (targetStatusId != -1L) {
                autoLoad = false;
                MyLog.d("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)");

            } else {
                autoLoad = true;
                if (mPaneInfo != null) {
                    // HOMEタブで起動時自動ロードの指定がなければロードしない
                    if (mPaneInfo.type == PaneType.HOME) {
                        if (!TPConfig.autoLoadAtStartup) {
                            autoLoad = false;
                        }

                    }
                }
            }
            if (autoLoad) {
                // After 300 ms the refresh runs only if this fragment's pager position equals the
                // activity's current fragment index, so tabs in the background do not fetch.
                mFragment.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ZenraTiaBase zenraTiaActivity = mFragment.getZenraTiaActivity();
                        if (zenraTiaActivity != null && mFragment.mPositionInViewPager == zenraTiaActivity.getCurrentFragmentIndex()) {
                            mFragment.onActivatedOnViewPager();
                        } else {
                            MyLog.b("カレントタブではないのでオートリロードしない[" + mFragment.getPaneTitle() + "]");
                        }
                    }
                }, 300);
            }
        }

        // 画面ロード完了
        ZenraTiaBase zenraTiaActivity = mFragment.getZenraTiaActivity();
        // Sent on both the empty and the filled path, but not after the two early returns above.
        if (zenraTiaActivity != null) {
            zenraTiaActivity.onZenraTiaPageLoaded();
        }

        // Released only after the list is built, so a second DB load that tries to claim the flag
        // during this work is turned away.
        mFragment.unsetDBLoadTaskRunningFlag();

        // Set on the empty path too, where the refresh posted above is still pending.
        mFragment.mInitialDBLoaded = true;
    }
}
