/*
 * Notification pane of the timeline. It reloads shortly after the activity is created. Swipe
 * refresh starts a NotificationLoadTask with a plain Range, and a pressed pager starts one with
 * that pager's own Range. mCurrentTask holds the started task; startPager refuses to start while
 * it is non-null, but onRefresh does not check it.
 */
package com.zenratia.ui.fragments;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenratia.AppBase;
import com.zenratia.MastodonSpec;
import com.zenratia.MyToolbarListener;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.ui.fragments.task.NotificationLoadTask;
import com.miderix.mastodon4j.api.Range;

import jp.quasatro.util.MyLog;

public class NotificationTimelineFragment extends TimelineFragment implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        MyLog.d("[" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");

        super.onActivityCreated(savedInstanceState);

        // 初回ロード
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on mHandler 500 ms after onActivityCreated, once the base class setup has
                // finished.
                doReload();
            }
        }, 500L); // 500ms 遅らせてリロードする

        MyLog.logElapsed("startupseq[{elapsed}ms] NotificationTimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", AppBase.sStartedAt);
    }

    /**
     * スワイプリフレッシュ
     */
    @Override
    public void onRefresh() {

        MyLog.debugDetail("FriendTimelineFragment.onRefresh [" + mPaneTitle + "]");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 読み込み件数を決定する
        final int count = Math.min(TPConfig.getTweetGetCount(activity), MastodonSpec.Notifications_Limit_Max);

        if (mPaneInfo.type == PaneType.NOTIFICATION) {
            // A Range with no ids is a normal load. Its count is the configured fetch count,
            // capped at the Mastodon notification maximum. Panes of any other type start nothing.
            final NotificationLoadTask task = new NotificationLoadTask(this, new Range(null, null, count));
            task.parallelExecute();
            mCurrentTask = task;
        }
    }

    /**
     * 「前へ」処理.
     * <p>
     * 指定された位置にあるPagingListDataのレンジでロードする.
     */
    @Override
    public void startPager(PagingListData d, int pos) {

        MyLog.d("startPager: [" + mPaneTitle + "], maxId[" + d.range.getMaxId() + "], since[" + d.range.getSinceId() + "], count[" + d.range.getLimit() + "]");

        // 既にタスク実行中なら何もしない
        if (mCurrentTask != null) {
            // Only one load may run at a time, so a second pager press just shows a toast.
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        final NotificationLoadTask task = new NotificationLoadTask(this, d.range);
        task.parallelExecute();
        mCurrentTask = task;

        // The pressed row is marked loading and redrawn alone. The reflector clears this flag when
        // the load returns no result.
        d.pagerLoading = true;
        myNotifyItemChanged(pos);
    }

}
