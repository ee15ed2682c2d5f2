/*
 * Merges one fetched batch of statuses, notifications or search results into the owning fragment's
 * list, then fixes up the surrounding rows and the scroll position. Each call runs in a fixed
 * order. It removes the trailing pager, finds an insert position by comparing ids, inserts the
 * items that are not yet loaded, rebuilds or drops pagers according to the Range, adds the dummy
 * spacer and refreshes the adapter. It then restores or moves the scroll position and updates the
 * unread index. The fragment's mStatusList and mLoadedIdSet are the shared state. mSkippedCount
 * and mGapRequest are reset and filled during one synchronized call, and later steps of the same
 * call read them.
 */
package com.zenratia.ui.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenratia.ZenraTiaBase;
import com.zenratia.Stats;
import com.zenratia.TPConfig;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.RecyclerViewUtil;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.MspStatus;
import com.zenratia.ui.fragments.data.NotificationListData;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.ui.fragments.data.QueryListData;
import com.zenratia.ui.fragments.data.SearchListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.ui.fragments.task.SearchTask;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Notification;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.List;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;
import jp.quasatro.util.TkUtil;

public class NewDataReflector {

    /**
     * Number of items dropped as already loaded in the latest insertResult call; reset to 0 before
     * each insertion and passed to updatePager.
     */
    public int mSkippedCount;
    /**
     * Set true by updatePager when a past-data load removed a pager that was not at the list end;
     * decides the scroll handling and whether the unread index is updated.
     */
    public boolean mGapRequest;

    /**
     * The batch type is chosen from its first element, so the list is expected to hold a single
     * kind of item. A null range skips all pager handling. mspQuery is read only in a SEARCH pane
     * when the batch has 50 or more items.
     */
    public synchronized void reflectNewDataToList(@NonNull List<?> list, @Nullable Range range, @Nullable SearchTask.Query mspQuery) {

        // Returns before the list is touched, so nothing changes while no adapter exists.
        if (mFragment.mAdapter == null) {
            MyLog.w("mAdapter is null");
            return;
        }

        // Captured before any row is removed or inserted, so restoreScrollPos can later return to
        // the item that was visible.
        final RecyclerViewUtil.ScrollInfo si = RecyclerViewUtil.getScrollInfo(mFragment.mRecyclerView);

        final long startAt = System.currentTimeMillis();

        // 最後の「前へ」を削除
        mFragment.removeLastDummySpacerAndPager();
        MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: remove last pager", startAt);

        // 挿入ポジションの計算(first)
        int pos = findInsertPos(list);
        MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: insert pos[" + pos + "]", startAt);

        // 一番下へ追加かチェック（必ず「前へ」を削除済みの状態でチェックすること.そうでないと末尾の判定に失敗する）
        final boolean bottom = (mFragment.mStatusList.size() == pos);

        // 挿入
        mSkippedCount = 0;
        // newEnd is the index just after the last inserted row. Example: pos 10 and 20 fetched
        // items with 3 duplicates gives insertResult 17 and newEnd 27.
        int newEnd = pos + insertResult(list, pos);
        MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: loaded, new[" + list.size() + "] size[" + mFragment.mStatusList.size()
                + "] skiped[" + mSkippedCount + "]", startAt);

        mGapRequest = false;

        // 「前へ」の追加
        if (range != null) {
            // updatePager may remove the pressed pager, which shifts rows, so its returned index
            // replaces newEnd.
            newEnd = updatePager(range, newEnd, pos, mSkippedCount);
        }

        // MSP 検索結果の続き取得用ページャ
        if (mFragment.mPaneInfo.type == PaneType.SEARCH) {
            // A full page of 50 search results suggests more exist. The last item's mspId becomes
            // the max id of a new query, appended as a QueryListData row.
            if (list.size() >= 50) {
                final MspStatus lastStatus = (MspStatus) list.get(list.size() - 1);

                final SearchTask.Query nextQuery = new SearchTask.Query(mspQuery.getText());
                nextQuery.setMaxMspId(lastStatus.getMspId());

                final QueryListData d = new QueryListData(nextQuery);
                mFragment.mStatusList.add(d);
            }
        } else if (range == null) {
            MyLog.d("ページャ生成処理スキップ");
        } else {
            // Example with limit 21: a past-data load at the bottom that returns 15 items (fewer
            // than 20) counts as the end of the data, so no pager or spacer is left to trigger
            // another load.
            if (bottom && range.getSinceId() == null && range.getMaxId() != null && list.size() < range.getLimit() - 1) {
                // 「前ページ」ロードで、結果が指定行数未満の場合は最後に到達したとみなす
                // スクロールしているとまた追加読み込みが行われてしまうためダミースペーサも取り除く
                MyLog.d("末尾への追加で件数が足りないのでページャを作らない result[" + list.size() + "], request-count[" + range.getLimit() + "]");
                mFragment.removeLastDummySpacerAndPager();
            } else if (range.getSinceId() != null || range.getMaxId() != null || list.size() >= range.getLimit() - 1) {
                // 「続きデータの取得」または「ギャップ取得」または「前へリンクの取得」で
                // 目的の件数以上の結果が取れている場合 -> 次の続きデータがあるはず
                // 「前へ」を再生成
                MyLog.d("ページャ再生成");
                // Reached for since-id or max-id loads, or for a normal load that returned at
                // least limit-1 items.
                mFragment.resetLastPager();
            } else {
                // 「通常ロード」で結果(変更分)が指定行数-1(「前へ」を表示しないマージン)未満の場合 -> 次ページはない
                // 「前へ」を表示しないためダミースペーサも取り除く
                MyLog.d("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない result[" + list.size() + "], limit-1[" + (range.getLimit() - 1) + "]");
                // A normal load with neither id set that returned fewer than limit-1 items is
                // treated as having no next page.
                mFragment.removeLastDummySpacerAndPager();
            }
        }
        MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: range updated", startAt);

        // ダミースペーサの追加
        mFragment.addDummySpacer();
        MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: added dummy spacer", startAt);

        // データの更新
        if (mFragment.mAdapter != null) {
            MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: notify", startAt);
            // A full refresh is used because rows may have been removed and inserted at several
            // separate positions above.
            mFragment.mAdapter.notifyDataSetChanged();
        } else {
            if (TkConfig.splitTimeLogEnabled || TkUtil.isEmulator()) {
                MyLog.warnDebug(MyLog.formatElapsed("reflectNewDataToList[{elapsed}ms]: mAdapter is null", startAt));
            }
        }

        // スクロールポジションの調整
        final ZenraTiaBase act = mFragment.getZenraTiaActivity();
        final LinearLayoutManager llm = (LinearLayoutManager) mFragment.mRecyclerView.getLayoutManager();
        final String msg;
        // Gap handling is checked first, so a gap fill wins over the max-id rule below even though
        // it also carries a max id.
        if (mGapRequest) {

            // ギャップ取得後のスクロール位置
            if (TPConfig.getScrollPosAfterAcquiredGapTweets(mFragment.getActivity()) == 2) {
                // Setting value 2 jumps to the last newly inserted row; any other value restores
                // the previous position.
                final int posInNew = newEnd - 1; // 最後の新規要素
                // ここでスクロールさせる場合、マージンが無いと直下のギャップ表示と重なってしまう.
                // そこで、ちょっと手前に戻す.
                final int shiftMargin = TkUtil.dpToPxInt(mFragment.getActivity(), 38);
                // The 38dp offset leaves room so the row is not drawn over the gap display just
                // below it.
                llm.scrollToPositionWithOffset(posInNew, shiftMargin);
                msg = "reflectNewDataToList[{elapsed}ms]: gap, moved to last pos in new tweets[" + posInNew + "][" + shiftMargin + "]";
            } else {
                // ギャップを順次埋めていく場合は直前の位置を復帰
                RecyclerViewUtil.restoreScrollPos(act, mFragment.mRecyclerView, si);
                msg = "reflectNewDataToList[{elapsed}ms]: gap, restored scroll pos";
            }
        } else if (range == null || range.getMaxId() != null) {
            // レンジなしや過去データの取得はスクロール位置を維持
            RecyclerViewUtil.restoreScrollPos(act, mFragment.mRecyclerView, si);
            msg = "reflectNewDataToList[{elapsed}ms]: restored scroll pos";
        } else {
            // 新着データ取得時は設定に応じて位置を決める
            if (TPConfig.getScrollPosAfterAcquiredNewTweets(mFragment.getActivity()) == 2) {
                // 直前の位置を復帰
                RecyclerViewUtil.restoreScrollPos(act, mFragment.mRecyclerView, si);
                // Value 2 keeps the reader's place; otherwise the view jumps to pos, the first
                // inserted row.
                msg = "reflectNewDataToList[{elapsed}ms]: 単純リロードまたは上側データ取得, restored scroll pos";
            } else {
                // 新着の先頭を表示
                llm.scrollToPositionWithOffset(pos, 0);
                msg = "reflectNewDataToList[{elapsed}ms]: 新着データ取得, moved[" + pos + "]";
            }
        }
        MyLog.debugElapsed(msg, startAt);

        // 未読位置の更新（通常リロードと下方向のギャップ取得のみ）
        if (range != null) {
            final Long sinceId = range.getSinceId();
            // && binds tighter than ||. The index is updated when maxId is null (normal or
            // since-id load), or when sinceId is null and the call filled a gap.
            if (range.getMaxId() == null || sinceId == null && mGapRequest) {
                mFragment.mLastUnreadItemIndex = newEnd;
                MyLog.debugElapsed("reflectNewDataToList[{elapsed}ms]: 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]", startAt);

                if (act != null) {
                    // Called only when the unread index changed and the fragment is attached to an
                    // activity.
                    act.onZenraTiaPageLoaded();
                }
            }
        }
    }

    /**
     * 新規データの挿入位置を取得する.
     *
     * @param newT 新規データリスト.
     * @param <T>  Pageable項目の型.
     * @return 挿入位置.
     */
    private <T> int findInsertPos(@NonNull List<T> newT) {

        // An empty batch yields position 0, and insertResult then adds nothing.
        if (newT.size() <= 0) {
            return 0;
        }

        // pos stays 0 if the first element is none of the three handled types.
        final T first = newT.get(0);
        int pos = 0;
        final int listSize = mFragment.mStatusList.size();

        if (first instanceof Status) {
            long newId = ((Status) first).getId();
            // If the first id is already loaded, the first unloaded id in the batch is used
            // instead. If every id is loaded, newId stays the first id.
            if (mFragment.mLoadedIdSet.contains(newId)) {
                // 先頭のIDが既に読込済みの場合は、未読込の最初のIDを探す.
                MyLog.debugDetail("reflectNewDataToList: searching new data");
                for (int i = 1; i < newT.size(); ++i) {
                    T t = newT.get(i);
                    if (t instanceof Status) {
                        long tLoopId = ((Status) t).getId();
                        if (!mFragment.mLoadedIdSet.contains(tLoopId)) {
                            newId = tLoopId;
                            MyLog.debugDetail("reflectNewDataToList: found new data[" + newId + "]");
                            break;
                        }
                    }
                }
            }
            MyLog.debugDetail("reflectNewDataToList: first result id[" + newId + "]");
            // newIdがリストのどの位置に入るか先頭から検索する.
            // Status項目からstatusIdを取得して、その大小関係でのみ判定する.
            // 見つからなければ末尾に挿入する.
            pos = listSize;
            // The list is taken to be ordered newest first, and the first STATUS row whose id is
            // at or below newId marks the slot. Example: with row ids 100, 90 and 80 and newId 95,
            // pos is 1. With no such row the batch goes at the end.
            for (int i = 0; i < listSize; ++i) {
                ListData d = mFragment.mStatusList.get(i);
                if (d.type != ListData.Type.STATUS) {
                    continue;
                }

                long statusId = d.getId();
                // Rows with id -1 do not take part in the ordering.
                if (statusId == -1L) {
                    // スキップ
                } else if (statusId <= newId) {
                    // newId以降のデータが入っているはず.ここに挿入する.
                    MyLog.debugDetail("reflectNewDataToList: resolved insert pos[" + i + "]");
                    pos = i;
                    break;
                }
            }
        }

        // ここに新たなタイプ対応を追加する
        if (first instanceof Notification) {
            // Same search as for statuses, but only NOTIFICATION rows are compared.
            long newId = ((Notification) first).getId();
            if (mFragment.mLoadedIdSet.contains(newId)) {
                // 先頭のIDが既に読込済みの場合は、未読込の最初のIDを探す.
                MyLog.debugDetail("reflectNewDataToList: searching new data");
                for (int i = 1; i < newT.size(); ++i) {
                    T t = newT.get(i);
                    if (t instanceof Notification) {
                        long tLoopId = ((Notification) t).getId();
                        if (!mFragment.mLoadedIdSet.contains(tLoopId)) {
                            newId = tLoopId;
                            MyLog.debugDetail("reflectNewDataToList: found new data[" + newId + "]");
                            break;
                        }
                    }
                }
            }
            MyLog.debugDetail("reflectNewDataToList: first result id[" + newId + "]");
            // newIdがリストのどの位置に入るか先頭から検索する.
            // 通知項目からIDを取得して、その大小関係でのみ判定する.
            // 見つからなければ末尾に挿入する.
            pos = listSize;
            for (int i = 0; i < listSize; ++i) {
                ListData d = mFragment.mStatusList.get(i);
                if (d.type != ListData.Type.NOTIFICATION) {
                    continue;
                }

                long statusId = d.getId();
                if (statusId == -1L) {
                    // スキップ
                } else if (statusId <= newId) {
                    // newId以降のデータが入っているはず.ここに挿入する.
                    MyLog.debugDetail("reflectNewDataToList: resolved insert pos[" + i + "]");
                    pos = i;
                    break;
                }
            }
        }
        if (first instanceof MspStatus) {
            // Search results are ordered by mspId, which is also the id kept in mLoadedIdSet for
            // them, and only SEARCH rows are compared.
            long newId = ((MspStatus) first).getMspId();
            if (mFragment.mLoadedIdSet.contains(newId)) {
                // 先頭のIDが既に読込済みの場合は、未読込の最初のIDを探す.
                MyLog.debugDetail("reflectNewDataToList: searching new data");
                for (int i = 1; i < newT.size(); ++i) {
                    T t = newT.get(i);
                    if (t instanceof MspStatus) {
                        long tLoopId = ((MspStatus) t).getMspId();
                        if (!mFragment.mLoadedIdSet.contains(tLoopId)) {
                            newId = tLoopId;
                            MyLog.debugDetail("reflectNewDataToList: found new data[" + newId + "]");
                            break;
                        }
                    }
                }
            }
            MyLog.debugDetail("reflectNewDataToList: first result id[" + newId + "]");
            // newIdがリストのどの位置に入るか先頭から検索する.
            // Status項目からmspIdを取得して、その大小関係でのみ判定する.
            // 見つからなければ末尾に挿入する.
            pos = listSize;
            for (int i = 0; i < listSize; ++i) {
                ListData d = mFragment.mStatusList.get(i);
                if (d.type != ListData.Type.SEARCH) {
                    continue;
                }

                long statusId = d.getId();
                if (statusId == -1L) {
                    // スキップ
                } else if (statusId <= newId) {
                    // newId以降のデータが入っているはず.ここに挿入する.
                    MyLog.debugDetail("reflectNewDataToList: resolved insert pos[" + i + "]");
                    pos = i;
                    break;
                }
            }
        }

        // Only one of the three type branches can set pos, because the first element matches at
        // most one type.
        return pos;
    }

    /**
     * Inserts the unloaded items back to back starting at pos, keeping batch order, and returns
     * how many were added. Each added id goes into mLoadedIdSet, so a repeated id later in the
     * same batch is also skipped and counted.
     */
    private int insertResult(@NonNull List<?> newT, int pos) {

        final int newSize = newT.size();
        if (newSize <= 0) {
            return 0;
        }

        final Object first = newT.get(0);

        int addCount = 0;
        if (first instanceof Status) {
            @SuppressWarnings("unchecked")
            final List<Status> list = (List<Status>) newT;
            for (Status status : list) {
                if (mFragment.mLoadedIdSet.contains(status.getId())) {
                    MyLog.debugDetail("reflectNewDataToList: 重複[" + status.getContent() + "][" + status.getId() + "]");
                    ++mSkippedCount;
                    continue;
                }
                final ListData d = new StatusListData(status.getId(), status);
                // pos + addCount places each item after the previous one added, so skipped
                // duplicates leave no holes.
                mFragment.mStatusList.add(pos + addCount, d);
                mFragment.mLoadedIdSet.add(status.getId());
                ++addCount;
            }
        }
        if (first instanceof Notification) {
            @SuppressWarnings("unchecked")
            final List<Notification> list = (List<Notification>) newT;
            for (Notification status : list) {
                if (mFragment.mLoadedIdSet.contains(status.getId())) {
                    MyLog.debugDetail("reflectNewDataToList: 重複[" + status.getId() + "]");
                    ++mSkippedCount;
                    continue;
                }
                final ListData d = new NotificationListData(status);
                mFragment.mStatusList.add(pos + addCount, d);
                mFragment.mLoadedIdSet.add(status.getId());
                ++addCount;
            }
        }
        if (first instanceof MspStatus) {
            @SuppressWarnings("unchecked")
            final List<MspStatus> list = (List<MspStatus>) newT;
            for (MspStatus status : list) {
                if (mFragment.mLoadedIdSet.contains(status.getMspId())) {
                    MyLog.debugDetail("reflectNewDataToList: 重複[" + status.getMspId() + "]");
                    ++mSkippedCount;
                    continue;
                }
                final ListData d = new SearchListData(status);
                mFragment.mStatusList.add(pos + addCount, d);
                mFragment.mLoadedIdSet.add(status.getMspId());
                ++addCount;
            }
        }

        // ここに新たなタイプ対応を追加する
        return addCount;
    }


    /**
     * 押下された「前へ」をリストから削除する.
     */
    private int removeSelectedPager(@NonNull Range range, int i_, int pos) {

        // Removes the PAGER row whose range is this exact Range object and returns i reduced by
        // one if it was found, or unchanged if not. Its persisted tab record is deleted too, but
        // only when the record id is not -1 and an activity is attached.
        int i = i_;
        // タイムラインからレンジにマッチするページャを探して削除する
        final int listSize = mFragment.mStatusList.size();
        // The scan starts 5 rows above pos and is clamped at 0. Example: pos 3 starts at row 0.
        int currentPos = pos - 5; // きっとこのへんにあるはず
        if (currentPos < 0) {
            currentPos = 0;
        }
        while (currentPos < listSize) {
            final ListData d_ = mFragment.mStatusList.get(currentPos);
            if (d_.type != ListData.Type.PAGER) {
                currentPos++;
                continue;
            }

            final PagingListData d = d_.as(PagingListData.class);
            // Reference comparison: only the pager that issued this load matches, not another
            // pager with equal ids.
            if (d.range == range) {
                MyLog.d("押下したページャの削除, id[" + d_.getId() + "]");
                mFragment.mStatusList.remove(currentPos);
                i--;

                // 前へ(永続化)復帰用のデータからも削除する.
                final FragmentActivity activity = mFragment.getActivity();
                final long tabRecordId = d_.getRecordId();
                if (tabRecordId != -1L && activity != null) {
                    // The counters bracket the database delete.
                    Stats.sDBAccessingCount++;
                    MyDatabaseUtil.deleteTabRecord(
                            MyDatabaseUtil.getWritableDatabaseWithRetry(activity),
                            tabRecordId);
                    Stats.incClosedDBAccessCount();
                }
                break;
            }

            currentPos++;
        }
        return i;
    }

    /**
     * 「前へ」を更新する.
     *
     * @param range      「前へ」のレンジ情報
     * @param i_         新しく作る「前へ」の位置
     * @param pos        新規データの挿入位置
     * @param skippedCnt 重複数
     * @return 新しく作る「前へ」の位置
     */
    private int updatePager(@NonNull Range range, int i_, int pos, int skippedCnt) {

        // Inserts a new pager at i only if the range is a past-data or gap load with at most one
        // duplicate, or a since-id load with no duplicates. In both cases the limit must equal the
        // configured fetch count plus one, e.g. a count of 20 needs limit 21. In every other case
        // it only returns i.
        int i = i_;
        final int dupCheckWantedCount = TPConfig.getTweetGetCount(mFragment.getActivity()) + 1;// 重複検出時に+1件取得する際に想定する件数を取得
        final boolean validDupCheck = (range.getLimit() == dupCheckWantedCount);
        MyLog.debugDetail("reflectNewDataToList[{elapsed}ms]: update pager: 重複検出[" + (validDupCheck ? "有効" : "無効") + "]");

        final Long sinceId = range.getSinceId();
        final Long maxId = range.getMaxId();
        if (sinceId == null) {
            // 過去のデータを取得しているモード
            // 最大IDが無い場合は初期ロード
            if (maxId == null) {
                MyLog.debugDetail("reflectNewDataToList: update pager: type=初期ロード");
                // With neither id set this is an initial load, and no pager is built here.
                return i;
            }

            // 過去のデータを追加しているモード
            MyLog.debugDetail("reflectNewDataToList: update pager: type=「過去データ取得」または「ギャップ取得」");

            // 押下されたページャを削除する
            i = removeSelectedPager(range, i, pos);

            // 挿入位置の後ろにまだデータがあればギャップ取得とみなす
            if (mFragment.mStatusList.size() > i + 1) {
                // 「前へ」が末尾ではない場合(ギャップレスポンスが返っているはず)
                mGapRequest = true;
            }

            // Past-data and gap loads stop here when more than one fetched item was a duplicate.
            if (skippedCnt > 1) {
                // 重複が多い場合はページャを挿入しない
                return i;
            }
            if (!validDupCheck) {
                // 重複検知できない
                return i;
            }
        } else if (maxId == null) {
            // タイムラインの最新位置表示状態でデータを追加しているモード
            MyLog.debugDetail("reflectNewDataToList: update pager: type=「継続データの取得」");

            // A since-id load stops here if any duplicate appeared. Zero duplicates means the page
            // did not reach rows already loaded.
            if (skippedCnt != 0) {
                // 重複なし(新しい位置の追加)の場合のみ有効
                return i;
            }
            if (!validDupCheck) {
                // 重複検知できない
                return i;
            }
        } else {
            // sinceId と maxId の両方指定は想定外
            MyLog.warnDebug("reflectNewDataToList: invalid pager");
            // A range with both ids set gets no pager.
            return i;
        }

        // 条件を満たした場合のみ、ページャを挿入する
        mFragment.insertBetweenPaging(i);
        return i;
    }

    /**
     * Owning fragment whose list, id set, adapter and RecyclerView are read and changed by every
     * call.
     */
    public TimelineFragment mFragment;

    public NewDataReflector(@NonNull TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Entry point for a paged result. It passes the page's items on with a null search query.
     */
    public synchronized void reflectNewDataToList(@Nullable Pageable<?> pageable, @Nullable Range range) {

        if (mFragment.mAdapter == null) {
            MyLog.w("mAdapter is null");
            return;
        }

        if (pageable == null) {
            // 取得結果がない場合はページャのロード中表示を解除する
            mFragment.setAllPagerObjectsNotLoading(ListData.Type.PAGER);
            return;
        }

        reflectNewDataToList(pageable.getPart(), range, null);
    }
}
