/*
 * Merges statuses found as later replies into the top of a conversation timeline. Before the
 * background step the activity's progress bar is shown; afterwards it is hidden. Results are
 * applied only when the fragment is alive for the same user and its mFutureReplySearchTask field
 * still points at this task, which is then cleared. A non-empty result is inserted at the list
 * top, skipping ids already in mLoadedIdSet, followed by a toast with the result count and the
 * activity's page-loaded callback.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.ZenraTiaBase;
import com.zenratia.R;
import com.zenratia.ui.RecyclerViewUtil;
import com.zenratia.ui.fragments.ConversationTimelineFragment;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class FutureReplySearchTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, ArrayList<Status>, ConversationTimelineFragment> {

    // ステータスID
    public final long mStatusId;

    /**
     * Inserts the new statuses at the top while keeping both their incoming order and the user's
     * scroll position. The dummy spacer is removed first and re-added afterwards, so it stays the
     * last item. The scroll info is taken before any change and restored after the adapter is
     * notified. Nothing happens when the adapter or the data is null.
     */
    private void reflectNewDataToListTop(ConversationTimelineFragment fragment, ArrayList<com.miderix.mastodon4j.api.entity.Status> data) {
        if (fragment.mAdapter == null) {
            MyLog.t("reflectNewDataToListTop: mAdapter is null");
            return;
        }

        if (data == null) {
            MyLog.t("reflectNewDataToListTop: result is null");
            return;
        }

        // バックアップ
        RecyclerViewUtil.ScrollInfo si = RecyclerViewUtil.getScrollInfo(fragment.mRecyclerView);

        // 一旦末端のダミースペーサーを削除
        fragment.removeLastDummySpacer();

        long startOfReflect = System.currentTimeMillis();

        // 現在のリストに挿入
        int insertPos = 0;
        MyLog.c("reflectNewDataToListTop[{elapsed}ms]: insert pos[" + insertPos + "]", startOfReflect);

        int skipCount = 0;
        if (data.size() >= 1) {
            for (com.miderix.mastodon4j.api.entity.Status status : data) {
                // 追加済みかチェック
                if (fragment.mLoadedIdSet.contains(status.getId())) {
                    // 重複しているので追加しない
                    MyLog.b("reflectNewDataToListTop: 重複[" + status.getContent() + "][" + status.getId() + "]");
                    skipCount++;
                    continue;
                }

                // 加える
                fragment.mStatusList.add(insertPos, new StatusListData(status.getId(), status));
                // Recording the id here also keeps an id repeated later in the same batch from
                // being added twice.
                fragment.mLoadedIdSet.add(status.getId());
                ++insertPos;
            }
        }

        MyLog.c("reflectNewDataToListTop[{elapsed}ms]: loaded, new[" + data.size() + "] size[" + fragment.mStatusList.size() + "] skipped[" + skipCount + "]", startOfReflect);

        // 再び末端にダミースペーサーを追加
        fragment.addDummySpacer();

        // リスト更新
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }

        // スクロール位置の復元
        RecyclerViewUtil.restoreScrollPos(fragment.getActivity(), fragment.mRecyclerView, si);

        MyLog.c("reflectNewDataToListTop[{elapsed}ms]: restored scroll pos", startOfReflect);
    }

    public FutureReplySearchTask(ConversationTimelineFragment fragment, long statusId) {
        super(fragment);
        mStatusId = statusId;
    }

    @Override
    public ArrayList<com.miderix.mastodon4j.api.entity.Status> doInBackgroundWithInstanceFragment(MastodonClient client, ConversationTimelineFragment fragment, String... params) {
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // メイン部分の進捗表示
        if (mFragmentRef.get() != null) {
            mFragmentRef.get().getZenraTiaActivity().setMyProgressBarVisibility(true);
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(ArrayList<com.miderix.mastodon4j.api.entity.Status> result, Context context, ConversationTimelineFragment fragment) {

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        ZenraTiaBase mpBase = fragment.getZenraTiaActivity();
        if (mpBase != null) {
            mpBase.setMyProgressBarVisibility(false);
        }

        // Only the task the fragment currently tracks may apply its result; any other task returns
        // here after hiding the progress bar.
        if (fragment.mFutureReplySearchTask != this) {
            // 自分以外が動いている
            return;
        }
        fragment.mFutureReplySearchTask = null;

        // A null result leaves onZenraTiaPageLoaded uncalled.
        if (result == null) {
            return;
        }

        if (result.size() > 0) {
            MyLog.b("FutureReplySearchTask.onPostExecute: リスト反映");
            reflectNewDataToListTop(fragment, result);

            // The count shown is result.size(), which includes statuses skipped as duplicates
            // during the merge.
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.found_new_reply_toots, result.size() + ""), Toast.LENGTH_SHORT).show();
        }

        // UIの進捗表示を終了
        if (mpBase != null) {
            mpBase.onZenraTiaPageLoaded();
        }
    }
}
