/*
 * Loads one page of accounts for follow, follower, block, boost and favourite panes. The
 * background step picks the API call by the fragment's pane type and runs it with mRange. It
 * returns null for other types or when pane info is missing. The post step drops the result when
 * the fragment is gone, the user changed, or another task is now current. Otherwise it updates the
 * load time, stops the refresh spinner, and either shows an error or appends the page.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.ui.fragments.FriendTimelineFragment;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.method.Accounts;
import com.miderix.mastodon4j.api.method.Blocks;
import com.miderix.mastodon4j.api.method.Statuses;

import jp.quasatro.util.MyLog;

/**
 * フォロー／フォロワー／ブロック／ブースト・お気に入りしたユーザーの読み込みタスク
 */
public class FriendLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Pageable<Account>, FriendTimelineFragment> {

    /**
     * Range sent with the API call, and passed again to reflectNewUserDataToList, which decides
     * from it whether a next-page pager is added.
     */
    public final Range mRange;

    public FriendLoadTask(FriendTimelineFragment fragment, Range range) {
        super(fragment);
        mRange = range;
    }

    /**
     * Picks the API call by pane type. Returns null for other pane types.
     */
    @Override
    public Pageable<Account> doInBackgroundWithInstanceFragment(final MastodonClient client, final FriendTimelineFragment fragment, String... params) {
        final PaneInfo paneInfo = fragment.getPaneInfo();
        // Missing pane info ends with null, which the post step handles like a failed response.
        if (paneInfo == null) return null;

        fragment.trackPageView("/mastodon/" + fragment.getPaneType());

        // Start timestamp used by both elapsed-time logs below.
        final long t1 = System.currentTimeMillis();

        Pageable<Account> result = null;
        String apiCallName = null;

        switch(fragment.getPaneType()) {
        case FOLLOW:
        case FOLLOWER: {
            // -1 means no target was set, so the tab's own account is used.
            final long targetUserId = paneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1L);
            // With no TARGET_ACCOUNT_ID the tab's own user id is resolved through mTabAccountId; a
            // stored id of 123 lists that account's follows or followers instead.
            final long targetAccountId = (targetUserId == -1L) ? fragment.getTabAccountUserId() : targetUserId;

            final Accounts accounts = new Accounts(client);
            // FOLLOW and FOLLOWER share the target lookup and differ only in which Accounts call
            // runs.
            if (fragment.getPaneType() == com.zenratia.domain.PaneType.FOLLOW) {
                result = accounts.getFollowing(targetAccountId, mRange).execute();
                apiCallName = "getFollowing";
            } else {
                result = accounts.getFollowers(targetAccountId, mRange).execute();
                apiCallName = "getFollowers";
            }
            break;
        }

        case BLOCKS:
            // Blocks take no target; the request lists the blocks of the authenticated account.
            result = new Blocks(client).getBlocks(mRange).execute();
            apiCallName = "getBlocks";
            break;

        case RT_USERS:
        case FAV_USERS: {
            // The status whose boosters or favouriters are listed; -1 when the pane has no
            // STATUS_ID.
            final long statusId = paneInfo.getParamAsLong("STATUS_ID", -1L);

            final Statuses statuses = new Statuses(client);
            if (fragment.getPaneType() == com.zenratia.domain.PaneType.RT_USERS) {
                result = statuses.getRebloggedBy(statusId, mRange).execute();
                apiCallName = "getRebloggedBy";
            } else {
                result = statuses.getFavouritedBy(statusId, mRange).execute();
                apiCallName = "getFavouritedBy";
            }
            break;
        }

        default:
            // 対象外のタイプは null
            break;
        }
        // The profile log is written only when an API call was made; the next log shows "-" as the
        // count for a null result.
        if (apiCallName != null) {
            fragment.setLastTwitterRequestProfile(apiCallName, t1);
        }
        MyLog.e("api call end [" + fragment.getPaneType()
                + "][" + (result == null ? "-" : result.getPart().size()) + "] elapsed[{elapsed}ms]", t1);

        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(Pageable<Account> pageable, Context context, FriendTimelineFragment fragment) {

        // タブがフラグメントごと消された or Userの切り替え検出時は中断
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // currentTask をクリアする
        if (!fragment.unsetCurrentTask(this)) return;

        // Reaching here means this task was still current and has now been cleared. The load time
        // changes only for a non-null page, so a failed load keeps the previous time.
        if (pageable != null) {
            // 正常にロードされた場合は、最終ロード時刻を更新する
            fragment.mLastLoadedTime = System.currentTimeMillis();
            MyLog.b(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (FriendLoadTask)");
        }
        // The spinner is stopped for both success and failure.
        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (pageable == null) {
            // response error
            showCommonMastodonErrorMessageToast();

            // ローディング状態を解除する(「もっと読む」は PagingListData)
            fragment.setAllPagerObjectsNotLoading(ListData.Type.PAGER);

        } else {
            // 画面上にユーザーデータを追加表示
            fragment.reflectNewUserDataToList(pageable, mRange);

            // 完了処理
            ZenraTiaBase zenraTiaActivity = fragment.getZenraTiaActivity();
            // onZenraTiaPageLoaded runs only on success and only when the host is a ZenraTiaBase.
            if (zenraTiaActivity != null) {
                zenraTiaActivity.onZenraTiaPageLoaded();
            }
        }
    }
}
