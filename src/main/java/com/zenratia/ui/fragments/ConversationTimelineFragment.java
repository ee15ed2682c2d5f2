/*
 * Shows a conversation as a list built by walking upward through in-reply-to links, starting from
 * the status named by the pane's STATUS_ID parameter. Statuses already in AppBase.sStatusCache are
 * appended directly. The first uncached ancestor becomes a OneStatusLoaderListData placeholder,
 * which a ConversationLoadTask loads either after a 100 ms delay or when the user taps it. A
 * non-null mCurrentTask stops the placeholder and refresh paths from starting another load, and a
 * refresh clears the cached statuses and the list before loading again. The list's last item is a
 * dummy spacer, removed and re-added around each append so that it stays at the end.
 */
package com.zenratia.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenratia.AppBase;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.OneStatusLoaderListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.ui.fragments.task.ConversationLoadTask;
import com.zenratia.ui.fragments.task.FutureReplySearchTask;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;

public class ConversationTimelineFragment extends TimelineFragment {

    /**
     * Counts delayed automatic placeholder loads. The initial load, startConversationLoadTask and
     * a manual placeholder tap reset it to 0, and appendConversationStatusOrPager schedules no
     * more loads once it reaches 5.
     */
    public int mConversationAutoLoadCount = 0;

    /**
     * 将来のレスの検索タスク
     */
    public FutureReplySearchTask mFutureReplySearchTask = null;

    @Override
    public void startInitialDBLoadTask() {
        // Without pane info nothing is loaded, and the superclass call is skipped as well.
        if (mPaneInfo == null) {
            return;
        }

        // targetIdが指定された status は読み込み済みのはずなので追加する
        final String targetIdStr = mPaneInfo.getParam("STATUS_ID");
        MyLog.d("ConversationTimelineFragment.startInitialDBLoadTask [" + targetIdStr + "]");

        // A null STATUS_ID skips the cache lookup; a non-numeric one makes Long.parseLong throw
        // NumberFormatException.
        final com.miderix.mastodon4j.api.entity.Status status =
                targetIdStr == null ? null : AppBase.sStatusCache.get(Long.parseLong(targetIdStr));
        // The cached status is used only when it carries an account; otherwise the list is rebuilt
        // from scratch through doLoadConversation.
        if (status != null && status.getAccount() != null) {
            mConversationAutoLoadCount = 0;

            // 追加
            appendStatusToList(status);

            // 会話の自動取得
            appendConversationStatusOrPager(status.getInReplyToId());

            // 遡りを続ける
            startConversationLoadTask();

        } else {
            MyLog.d("no status");

            doLoadConversation(getActivity());
        }

        super.startInitialDBLoadTask();
    }

    private void doLoadConversation(Context context) {
        MyLog.info(" 削除して取得開始");

        // 自動リロード開始
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // タスク実行中なら無視
                if (mCurrentTask != null) {
                    Toast.makeText(context, com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    return;
                }

                //
                // 既存データを消して再取得を開始
                //

                // キャッシュされたstatusを削除
                for (ListData listData : mStatusList) {
                    // Shown statuses are removed from AppBase.sStatusCache, so a later walk in
                    // appendConversationStatusOrPager finds them missing and does not reuse them.
                    if (listData.type == ListData.Type.STATUS) {
                        final com.miderix.mastodon4j.api.entity.Status status =
                                ((StatusListData)listData).getStatus(context);
                        if (status != null) {
                            AppBase.sStatusCache.remove(status.getId());
                        }
                    }
                }

                clearUIData();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                // 初回ロード開始
                startConversationLoadTask();
            }
        });
    }

    /**
     * 会話の途中に追加された将来レスを削除
     *
     * @param oldestTootId 最古のレスID
     */
    private void removeExistingFutureTweets(long oldestTootId) {
        int i = 0;
        // The index advances only when nothing is removed, because a removal shifts the next item
        // into position i. For ids [10, 25, 5] and oldestTootId 20, 25 leaves both mStatusList and
        // mLoadedIdSet, giving [10, 5].
        while (i < mStatusList.size()) {
            final long statusId = mStatusList.get(i).getId();
            if (statusId > oldestTootId) {
                // このIDは最古のレスIDより新しいので削除する
                mLoadedIdSet.remove(statusId);
                mStatusList.remove(i);
            } else {
                i++;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 会話を遡る。
     */
    @SuppressWarnings("Duplicates")
    public void startConversationLoadTask() {
        // The count is reset, and the new task replaces mCurrentTask without checking it first,
        // unlike startOneStatusLoadTask.
        mConversationAutoLoadCount = 0;

        // 基準ステータスIDを取得
        final String param = mPaneInfo.getParam("STATUS_ID");
        if (param == null) {
            return;
        }

        // 親ステータス取得タスク開始
        final ConversationLoadTask task = new ConversationLoadTask(ConversationTimelineFragment.this, Long.parseLong(param));
        task.parallelExecute();
        mCurrentTask = task;
    }

    /**
     * ListDataがOneStatusLoaderの場合の読み込み処理
     *
     * @param oneStatusLoader  読み込み対象のOneStatusLoader
     */
    private void startOneStatusLoadTask(final OneStatusLoaderListData oneStatusLoader) {
        if (oneStatusLoader == null) return;
        // Only ONE_STATUS_LOADER items are loaded, starting from the placeholder's
        // inReplyToStatusId.
        if (oneStatusLoader.type != ListData.Type.ONE_STATUS_LOADER) return;

        // タスク実行中なら無視
        if (mCurrentTask != null) {
            Toast.makeText(getActivity(), com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // 会話読込タスク実行
        final ConversationLoadTask task = new ConversationLoadTask(this, oneStatusLoader.inReplyToStatusId);
        task.parallelExecute();

        mCurrentTask = task;

        // ここで読み込み中を示すバーを表示するため、一旦ステータスを更新する
        oneStatusLoader.pagerLoading = true;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 指定したIDから親方向にStatus（or ダミー）をリストに追加する。
     * <br>
     * ・すでにキャッシュ済みのステータスがあるならそれを使い、無いなら読み込み用のダミーを追加する。<br>
     *
     * @param targetId  開始ID
     */
    public void appendConversationStatusOrPager(Long targetId) {
        MyLog.d("[" + targetId + "]");

        if (targetId == null) return;

        int appendCount = 0;
        boolean addPager = false;

        // 途中のダミースペーサーを削除する
        removeLastDummySpacer();

        // キャッシュ済みIDである限り遡る
        // （実際には途中でストック切れ→ダミーを追加して中断）
        while (appendCount < 100 && targetId != null && targetId > 0) {
            final com.miderix.mastodon4j.api.entity.Status status = AppBase.sStatusCache.get(targetId);
            if (status == null) {
                mStatusList.add(new OneStatusLoaderListData(targetId));
                addPager = true;
                break;
            }

            appendStatusToList(status);

            targetId = status.getInReplyToId();
            appendCount++;
        }

        // 最後にダミースペーサーを追加する
        addDummySpacer();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        MyLog.info("ConversationTimelineFragment: 会話自動ロードカウント[" + mConversationAutoLoadCount + "]");

        // A delayed load is scheduled only when a placeholder was added and the count is still
        // below five.
        if (addPager && mConversationAutoLoadCount < 5) {
            // 最後まで遡るために、少し待ってから再度自動読み込みを行う
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    final LinkedList<ListData> list = mStatusList;
                    // Nothing happens if the list is gone or a task is set; the count is
                    // incremented only after this check passes.
                    if (list == null || mCurrentTask != null) return;

                    mConversationAutoLoadCount++;

                    // リストの最後の要素が一時ダミーなのでさらにその上の位置を見て、
                    // それが OneStatusLoaderListData のインスタンスならそれを処理する
                    final int index = list.size() - 2;
                    if (index >= 0) {
                        final ListData listData = list.get(index);
                        if (listData instanceof OneStatusLoaderListData) {
                            startOneStatusLoadTask((OneStatusLoaderListData) listData);
                        }
                    }
                }
            }, 100);
        }
    }

    public void appendStatusToList(com.miderix.mastodon4j.api.entity.Status status) {
        MyLog.d("[" + status.getId() + "]");

        // Both mStatusList and mLoadedIdSet are updated so they stay in step;
        // removeExistingFutureTweets also removes from both.
        mStatusList.add(new StatusListData(status.getId(), status));
        mLoadedIdSet.add(status.getId());
    }

    @Override
    public void onListItemClickLogic(ListData listData, View view, int position) {
        switch (listData.type) {
            case ONE_STATUS_LOADER:
                // 手動で読み込む
                if (mPaneInfo.type == PaneType.CONVERSATION) {
                    mConversationAutoLoadCount = 0;
                    startOneStatusLoadTask((OneStatusLoaderListData) listData);
                }
                break;

            default:
                // super クラスに処理させる
                super.onListItemClickLogic(listData, view, position);
                break;
        }
    }

    @Override
    public void onRefresh() {
        MyLog.info("** ConversationTimelineFragment.onRefresh [" + mPaneTitle + "]");

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Only CONVERSATION panes reload on refresh; other pane types do nothing here.
        switch (mPaneInfo.type) {
            case CONVERSATION:
                doLoadConversation(activity);
                break;
        }
    }
}
