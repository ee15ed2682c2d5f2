/*
 * Loads one page of notifications with mRange in the background and applies it on the UI thread
 * through NewDataReflector. The post step stops early when the fragment is gone, the user changed,
 * another task became current, or the activity is missing or in the background. Otherwise it shows
 * an error for a null result, stops the refresh spinner, merges the page, and notifies the
 * activity.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.fragments.NewDataReflector;
import com.zenratia.ui.fragments.NotificationTimelineFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Notification;
import com.miderix.mastodon4j.api.method.Notifications;

import jp.quasatro.util.MyLog;

/**
 * 通知の読み込みタスク
 */
public class NotificationLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Pageable<Notification>, NotificationTimelineFragment> {

    /**
     * Range sent with the API call, and passed again to NewDataReflector so the new page is merged
     * at the matching end of the list.
     */
    public final Range mRange;

    public NotificationLoadTask(NotificationTimelineFragment fragment, Range range) {
        super(fragment);
        mRange = range;
    }

    @Override
    public Pageable<Notification> doInBackgroundWithInstanceFragment(final MastodonClient client, final NotificationTimelineFragment fragment, String... params) {

        fragment.trackPageView("/mastodon/" + fragment.getPaneType());

        final long t1 = System.currentTimeMillis();

        // 通知の取得
        final Pageable<Notification> result = new Notifications(client).getNotifications(mRange).execute();

        fragment.setLastTwitterRequestProfile("getNotifications", t1);
        MyLog.e("api call end [" + fragment.getPaneInfo().getTabKey()
                + "][" + (result == null ? "-" : result.getPart().size()) + "] elapsed[{elapsed}ms]", t1);

        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(final Pageable<Notification> notifications,
                                                  final Context context,
                                                  final NotificationTimelineFragment fragment) {

        // Times the UI update, which is logged at the end.
        final long t1 = System.currentTimeMillis();

        // タブがフラグメントごと消された or Userの切り替え検出時は中断
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // currentTask をクリアする
        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

        // The load time is recorded before the foreground check, so a result that arrives in the
        // background still counts as loaded.
        if (notifications != null) {
            fragment.mLastLoadedTime = System.currentTimeMillis(); // 読込み完了時刻記録
            MyLog.b(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (NotificationLoadTask)");
        }

        // アクティビティがない、またはバックグラウンドの場合は以降の処理を行わない
        final ZenraTiaBase tp = fragment.getZenraTiaActivity();
        // mCurrentTask has already been cleared at this point, so a background result is simply
        // discarded and the list stays unchanged.
        if (tp == null || !tp.mIsForeground) {
            MyLog.t("バックグラウンドなので終了する");
            return;
        }

        if (notifications == null) {
            // エラー表示
            showCommonMastodonErrorMessageToast();
        }

        // swipe をオフにする
        fragment.setSwipeRefreshLayoutRefreshing(false);

        // リストに反映(null の場合はページャのロード中表示を解除する)
        new NewDataReflector(fragment).reflectNewDataToList(notifications, mRange);

        // The activity is notified after the list is updated, whether or not the response
        // succeeded.
        tp.onZenraTiaPageLoaded();

        MyLog.e("UI Updated [" + fragment.getPaneInfo().getTabKey() + "] elapsed[{elapsed}ms]", t1);

        // ---- GA トラッカーの送信
        TPUtil.dispatchGATracker();
    }
}
