/*
 * Loads a status and its conversation thread for a conversation timeline, then merges them into
 * the fragment's list. The background step fetches the status by id, then its context, and builds
 * one list. That list holds the descendants in reverse, then the status itself, then the ancestors
 * in reverse. The post step runs only after the fragment-alive and current-task checks pass. It
 * stamps the load time, stops the refresh spinner, and then takes one of two paths. On failure it
 * marks the pagers as not loading. On success it caches each status, reflects the list into the
 * timeline, appends a spacer, refreshes the adapter and signals that the page loaded.
 */
package com.zenratia.ui.fragments.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.ui.fragments.ConversationTimelineFragment;
import com.zenratia.ui.fragments.NewDataReflector;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Context;
import com.miderix.mastodon4j.api.method.Statuses;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.MyLog;

public class ConversationLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<Void, Void, List<com.miderix.mastodon4j.api.entity.Status>, ConversationTimelineFragment> {

    /**
     * Id of the status whose thread is loaded; used for both the getStatus and the getContext
     * request.
     */
    public final long mInReplyToStatusId;

    public ConversationLoadTask(@NonNull ConversationTimelineFragment fragment, long inReplyToStatusId) {
        super(fragment);
        mInReplyToStatusId = inReplyToStatusId;
    }

    @Nullable
    @Override
    public List<com.miderix.mastodon4j.api.entity.Status> doInBackgroundWithInstanceFragment(@NonNull MastodonClient client, @NonNull ConversationTimelineFragment fragment, Void... params) {
        PaneInfo mPaneInfo = fragment.getPaneInfo();
        // Without pane info no request is made, and the null result sends the post step down its
        // error path.
        if (mPaneInfo == null) {
            return null;
        }

        fragment.trackPageView("/mastodon/"+fragment.getPaneType());
        MyLog.d("start[" + mInReplyToStatusId + "]");

        // Only the getStatus call is profiled; the getContext request that follows is not timed.
        long t0 = System.currentTimeMillis();
        com.miderix.mastodon4j.api.entity.Status status = new Statuses(client).getStatus(mInReplyToStatusId).execute();
        fragment.setLastTwitterRequestProfile("getStatus", t0);

        Statuses statuses = new Statuses(client);
        Context context1 = statuses.getContext(mInReplyToStatusId).execute();
        ArrayList<com.miderix.mastodon4j.api.entity.Status> list = new ArrayList<>();
        List<com.miderix.mastodon4j.api.entity.Status> descendants = context1.getDescendants();
        // Both sides are copied in reverse. For example, descendants [D1, D2] and ancestors [A1,
        // A2] as returned give the list [D2, D1, status, A2, A1].
        for (int i = descendants.size()-1; i>=0; --i) {
            list.add(descendants.get(i));
        }
        list.add(status);
        List<com.miderix.mastodon4j.api.entity.Status> ancestors = context1.getAncestors();
        for (int i = ancestors.size()-1; i>=0; --i) {
            list.add(ancestors.get(i));
        }
        return list;
    }

    @Override
    public void onPostExecuteWithContextFragment(@Nullable List<com.miderix.mastodon4j.api.entity.Status> statuses, @Nullable android.content.Context context, @NonNull ConversationTimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (!fragment.unsetCurrentTask(this)) {
            // Fragmentの通信中フラグを下ろせなかったので無視
            return;
        }

        //-----------------------------------------------------------------------------
        // 最終更新日時を更新
        //-----------------------------------------------------------------------------
        if (statuses != null) {
            // Stamped only when statuses arrived, so a failed load leaves the previous load time
            // in place.
            fragment.mLastLoadedTime = System.currentTimeMillis();
            MyLog.b(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (OneStatusLoadTask)");
        }

        // The spinner is stopped on both the success and the failure path.
        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (statuses == null) {
            showCommonMastodonErrorMessageToast();
            // ロードさせない
            fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);

        } else {
            // 一番最後のダミー要素とロードメニューを消去し、ステータスを追加してアダプタに設定する
            fragment.removeLastDummySpacerAndPager();

            //-----------------------------------------------------------------------------
            // ステータスをリスト表示データに反映
            //-----------------------------------------------------------------------------
            // キャッシュへ登録
            for (com.miderix.mastodon4j.api.entity.Status s : statuses) {
                // Each status goes into the shared cache by its id before the list is rebuilt from
                // the same objects.
                AppBase.sStatusCache.put(s.getId(), s);
            }
            // リストに登録
            NewDataReflector newDataReflector = new NewDataReflector(fragment);
            // Only the status list is passed; the other two arguments are left null.
            newDataReflector.reflectNewDataToList(statuses, null, null);

            //-----------------------------------------------------------------------------
            // 最後にスペーサを追加
            //-----------------------------------------------------------------------------
            fragment.addDummySpacer();

            // リストを更新
            if (fragment.mAdapter != null) {
                // The adapter can be null; the list data is still updated and shown once an
                // adapter exists.
                fragment.mAdapter.notifyDataSetChanged();
            }

            // 画面ロード完了
            ZenraTiaBase zenraTiaActivity = fragment.getZenraTiaActivity();
            // Here the page-loaded signal fires only on the success path; the error branch above
            // does not send it.
            if (zenraTiaActivity != null) {
                zenraTiaActivity.onZenraTiaPageLoaded();
            }
        }
    }

}
