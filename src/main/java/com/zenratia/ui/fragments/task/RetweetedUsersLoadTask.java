/*
 * Loads one page of accounts that reblogged a given status and adds them to the fragment's list.
 * The background step records a page view and the request timing. The UI step discards the result
 * if the fragment is dead, the account has changed, or this task is no longer current. The refresh
 * indicator is always stopped. On success, the last-load time is updated and the users are added
 * for the requested range. On failure, an error toast is shown and the one-status loaders leave
 * their loading state.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.fragments.FriendTimelineFragment;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.method.Statuses;

import jp.quasatro.util.MyLog;
import lombok.SneakyThrows;

// リツイートボタンのユーザーリスト（処理は Favorite と同じなので気をつけること）
public class RetweetedUsersLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Pageable<Account>, FriendTimelineFragment> {

    public final long mTargetStatusId;
    public final Range mRange;

    public RetweetedUsersLoadTask(FriendTimelineFragment fragment, long targetStatusId, Range range) {
        super(fragment);

        mTargetStatusId = targetStatusId;
        mRange = range;
    }

    @SneakyThrows
    @Override
    public Pageable<Account> doInBackgroundWithInstanceFragment(MastodonClient client, FriendTimelineFragment fragment, String... params) {
        if (fragment.getPaneInfo() == null) return null;

        fragment.trackPageView("/mastodon/" + fragment.getPaneType());

        long startTime = System.currentTimeMillis();

        Pageable<Account> users = null;
        users = new Statuses(client)
                .getRebloggedBy(mTargetStatusId, mRange)
                .execute();

        fragment.setLastTwitterRequestProfile("getRebloggedBy", startTime);
        return users;
    }

    @Override
    public void onPostExecuteWithContextFragment(Pageable<Account> pageable, Context context, FriendTimelineFragment fragment) {

        //noinspection SimplifiableIfStatement
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (!fragment.unsetCurrentTask(this)) return;

        // The last-load time changes only on success, and the refresh indicator is then cleared
        // for both outcomes.
        if (pageable != null) {
            // 正常にロードされた場合は、最終ロード時刻を更新する
            fragment.mLastLoadedTime = System.currentTimeMillis();
            MyLog.b(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (RetweetedUsersLoadTask)");
        }
        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (pageable == null) {
            // response error
            showCommonMastodonErrorMessageToast();

            // ローディング状態を解除する
            fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);

        } else {
            // 画面上にユーザーデータを追加表示
            fragment.reflectNewUserDataToList(pageable, mRange);

            // 完了処理
            ZenraTiaBase zenraTiaActivity = fragment.getZenraTiaActivity();
            // A missing activity skips only the page-loaded callback; the list has already been
            // updated.
            if (zenraTiaActivity != null) {
                zenraTiaActivity.onZenraTiaPageLoaded();
            }
        }
    }
}
