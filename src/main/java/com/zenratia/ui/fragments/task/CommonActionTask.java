/*
 * Runs one status action (favourite, unfavourite, delete, boost or unboost) against the Mastodon
 * API for a TimelineFragment, then mirrors the outcome locally. doInBackgroundWithInstanceFragment
 * sends the request and captures any raw JSON response, so that saveToDatabase can store it or
 * drop the tab record. onPostExecuteWithContextFragment then shows a toast or an error message and
 * calls reflectToTimeline to patch the fragment's mStatusList and adapter. A null result means
 * failure. Timeline updates happen only when no account was given or the acting account matches
 * the tab's account.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenratia.ZenraTiaBase;
import com.zenratia.MenuAction;
import com.zenratia.R;
import com.zenratia.Stats;
import com.zenratia.TPAccount;
import com.zenratia.TPConfig;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;
import com.miderix.mastodon4j.api.method.Statuses;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class CommonActionTask extends
        MyMastodonAsyncTaskWithInstanceFragment<String, Void, Status, TimelineFragment> {
    /**
     * Action to run; any value outside the five handled cases makes the background step return
     * null, which is then reported as a failure.
     */
    public final MenuAction mAction;

    /**
     * Account that performs the action, or null to use the pane's account; it also decides whether
     * the result is reflected in the timeline.
     */
    public final TPAccount mAccount;

    /**
     * Status the action targets; for a boost row it is the wrapper, whose getReblog holds the
     * boosted status.
     */
    public final com.miderix.mastodon4j.api.entity.Status mStatus;

    public CommonActionTask(TimelineFragment fragment, com.miderix.mastodon4j.api.entity.Status status, MenuAction action, TPAccount account) {
        // The client's account id falls back to the pane's account id when no account is given.
        super(fragment, (account != null ? account.userId : fragment.getPaneAccountId()));
        mStatus = status;
        mAction = action;
        mAccount = account;
    }

    @Override
    public com.miderix.mastodon4j.api.entity.Status doInBackgroundWithInstanceFragment(MastodonClient client, TimelineFragment fragment, String... params)
            throws Mastodon4jRequestException {

        // A null status ends the task with null, which onPostExecuteWithContextFragment treats as
        // a failed request.
        if (mStatus == null) {
            MyLog.g("CommonActionTask: status is null");
            return null;
        }

        try {
            fragment.trackPageView("/mastodon/" + mAction);

            MyLog.d("instance:[" + client.getInstanceName() + "]");
            final long t1 = System.currentTimeMillis();

            com.miderix.mastodon4j.api.entity.Status returnMspStatus;

            // Collects the raw JSON of the response. The anonymous callbacks can only add to a
            // final list, and only its first entry is saved.
            final ArrayList<String> box = new ArrayList<>();
            String method;
            switch (mAction) {
                case AddFavorite:
                    // For a boost row the favourite response is discarded and the status is
                    // fetched again by id, so both the result and the saved JSON come from that
                    // second request.
                    if (mStatus.getReblog() != null) {
                        final Statuses statuses = new Statuses(client);
                        statuses.postFavourite(mStatus.getId()).execute();
                        returnMspStatus = statuses.getStatus(mStatus.getId())
                                .doOnJson(new MastodonRequest.Action1<String>() {
                                    @Override
                                    public void invoke(String o) {
                                        box.add(o);
                                    }
                                })
                                .execute();
                    } else {
                        returnMspStatus = new Statuses(client).postFavourite(mStatus.getId())
                                .doOnJson(new MastodonRequest.Action1<String>() {
                                    @Override
                                    public void invoke(String o) {
                                        box.add(o);
                                    }
                                })
                                .execute();
                    }
                    method = "postFavourite";
                    break;

                case RemoveFavorite:
                    // For a boost row the unfavourite goes to the boosted status's id, while the
                    // refetch still uses the wrapper's id.
                    if (mStatus.getReblog() != null) {
                        final Statuses statuses = new Statuses(client);
                        statuses.postUnfavourite(mStatus.getReblog().getId()).execute();
                        returnMspStatus = statuses.getStatus(mStatus.getId())
                                .doOnJson(new MastodonRequest.Action1<String>() {
                                    @Override
                                    public void invoke(String o) {
                                        box.add(o);
                                    }
                                })
                                .execute();
                    } else {
                        returnMspStatus = new Statuses(client).postUnfavourite(mStatus.getId())
                                .doOnJson(new MastodonRequest.Action1<String>() {
                                    @Override
                                    public void invoke(String o) {
                                        box.add(o);
                                    }
                                })
                                .execute();
                    }
                    method = "postUnfavourite";
                    break;

                case Delete:
                    // No response body is captured here, so the box stays empty and the original
                    // status is returned as the success result.
                    new Statuses(client).deleteStatus(mStatus.getId());
                    returnMspStatus = mStatus;
                    method = "deleteStatus";
                    break;

                case Retweet:
                    returnMspStatus = new Statuses(client).postReblog(mStatus.getId())
                            .doOnJson(new MastodonRequest.Action1<String>() {
                                @Override
                                public void invoke(String o) {
                                    box.add(o);
                                }
                            })
                            .execute();
                    method = "postReblog";
                    break;

                case RemoveRetweet:
                    MyLog.d("postUnreblog, status.id[" + mStatus.getId() + "]");
                    // Unboosting targets the boosted status's id when given a boost row, and
                    // otherwise the status itself; no raw JSON is captured.
                    returnMspStatus = new Statuses(client).postUnreblog((mStatus.getReblog() != null ? mStatus.getReblog() : mStatus).getId()).execute();
                    method = "postUnreblog";
                    break;

                default:
                    // Unhandled actions skip the timing and database work and end as a failure.
                    return null;
            }

            fragment.setLastTwitterRequestProfile(method, t1);

            // アクションの種類に応じてDBを更新する
            saveToDatabase(fragment, mStatus.getId(), box.size() != 0 ? box.get(0) : null, mAction);

            return returnMspStatus;
        } catch (Mastodon4jRequestException e) {
            MyLog.v(e);
            if (e.getResponse() != null) {
                String error = e.getResponse().toString();
                MyLog.t(error);
            }
            // re-throw
            throw e;
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(com.miderix.mastodon4j.api.entity.Status status, Context context, TimelineFragment fragment) {
        // Stops if the fragment is gone or its account changed while the request ran.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // Continues only when unsetCurrentTask accepts this task.
        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

        if (status == null) {
            // failure

            if (!super.showDuplicateRetweetErrorMessageIf422(mAction, true)) {
                // エラーメッセージ（共通）
                showCommonMastodonErrorMessageToast();
            }
        } else {
            // success

            if (context != null) {
                // Zero means no toast; each handled action maps to a string resource, and the
                // favourite wording is chosen by TPConfig.favOrLike.
                int messageId = 0;
                switch (mAction) {
                    case AddFavorite:
                        messageId = TPConfig.favOrLike(R.string.created_favorite_message_favorite);
                        break;

                    case Retweet:
                        messageId = R.string.retooted_message;
                        break;

                    case RemoveRetweet:
                        messageId = R.string.remove_retooted_message;
                        break;

                    case Delete:
                        messageId = R.string.deleted_message;
                        break;

                    case RemoveFavorite:
                        messageId = TPConfig.favOrLike(R.string.destroyed_favorite_message_favorite);
                        break;

                    default:
                        break;
                }
                if (messageId != 0) {
                    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
                }
            }

            // アクションのアカウントがタブのアカウントと同じときのみタイムラインに反映する
            final long tabAccountId = fragment.mTabAccountId;
            // A null mAccount means the pane's own account acted, so the timeline is updated. For
            // example, account 5 acting in a tab of account 7 gets only the toast.
            if (mAccount == null || mAccount.userId == tabAccountId) {
                // アクションを反映
                reflectToTimeline(fragment, status);
            }
        }

        // Runs on success and on failure alike, once the early returns above are passed.
        final ZenraTiaBase activity = fragment.getZenraTiaActivity();
        if (activity != null) {
            activity.onZenraTiaPageLoaded();
        }
    }

    /**
     * Applies the result to fragment.mStatusList in place by replacing, removing or leaving rows
     * according to the action, then refreshes the adapter once.
     */
    private void reflectToTimeline(final TimelineFragment fragment, final com.miderix.mastodon4j.api.entity.Status status) {
        switch (mAction) {
            case AddFavorite:
            // AddFavorite and any unlisted action replace the first matching STATUS row with a new
            // StatusListData, whose constructor also refreshes the shared status cache.
            default:
                // 該当データのStatusを更新する
                int size = fragment.mStatusList.size();
                for (int i = 0; i < size; i++) {
                    ListData data = fragment.mStatusList.get(i);
                    if (data.type != ListData.Type.STATUS) {
                        continue;
                    }

                    if (data.getId() == status.getId()) {
                        fragment.mStatusList.set(i, new StatusListData(status.getId(), status));
                        break;
                    }
                }
                break;

            case RemoveFavorite:
                // 該当データのStatusを更新する
                size = fragment.mStatusList.size();
                for (int i = 0; i < size; i++) {
                    ListData data = fragment.mStatusList.get(i);
                    if (data.type != ListData.Type.STATUS) {
                        continue;
                    }

                    if (data.getId() == status.getId()) {
                        fragment.mStatusList.set(i, new StatusListData(status.getId(), status));
                        break;
                    }
                }

                // Fav タブからは削除
                fragment.getZenraTiaActivity().removeFavoriteDataFromFavoriteTab(status.getId());
                break;

            case Retweet:
                // retweet
                MyLog.b("reflectToTimeline: RT完了");
                break;

            case RemoveRetweet:
                // 自分のブーストを一覧から削除する
                size = fragment.mStatusList.size();
                for (int i = 0; i < size; i++) {
                    ListData data = fragment.mStatusList.get(i);
                    if (data.type != ListData.Type.STATUS) {
                        continue;
                    }
                    // Each row's status is read through the cache, and rows whose status isn't
                    // cached are skipped.
                    com.miderix.mastodon4j.api.entity.Status statusData = data.as(StatusListData.class).getStatus(fragment.getActivity());
                    if (statusData == null) {
                        continue;
                    }

                    // 自分がブーストした statusData
                    com.miderix.mastodon4j.api.entity.Status reblog = statusData.getReblog();
                    // A row matches when its boosted status has the returned status's id. The
                    // row's own id, not the boosted one, is then removed from mLoadedIdSet.
                    if ((reblog != null) && (reblog.getId() == status.getId())) {
                        // The loop breaks right after the removal, so the size read before the
                        // loop is never used against the shortened list.
                        fragment.mStatusList.remove(i);
                        // loadedIdSetも削除
                        fragment.mLoadedIdSet.remove(data.getId());
                        break;
                    }
                }
                break;

            case Delete:
                // 該当データを削除する
                size = fragment.mStatusList.size();
                for (int i = 0; i < size; i++) {
                    ListData data = fragment.mStatusList.get(i);
                    if (data.type != ListData.Type.STATUS) {
                        continue;
                    }

                    // Delete removes the first STATUS row with the deleted id and drops that id
                    // from mLoadedIdSet as well.
                    if (data.getId() == status.getId()) {
                        fragment.mStatusList.remove(i);
                        // loadedIdSetも削除
                        fragment.mLoadedIdSet.remove(status.getId());
                        break;
                    }
                }
                break;
        }

        // The adapter may be absent; the list is updated either way.
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the action's effect in local storage for the fragment's tab. It stores raw JSON
     * keyed by the original status id, or, for Delete and RemoveRetweet, deletes that status's tab
     * record. It is called from the background step, before the result reaches
     * onPostExecuteWithContextFragment.
     */
    public void saveToDatabase(TimelineFragment fragment, long originalTweetId, String additionalJson, MenuAction action) {
        final FragmentActivity activity = fragment.getActivity();

        final long t1 = System.currentTimeMillis();

        // Gets or creates the tab's id; -1 means there is no tab, and nothing is saved.
        long tabId = fragment.getTabIdOrCreate(activity);

        if (tabId == -1) {
            return;
        }

        switch (action) {
            case Retweet:
            // Retweet, the favourite actions and any other value share this path. JSON is saved
            // only when both the activity and the captured JSON exist, but the log line is written
            // either way.
            default:
                if (activity != null && additionalJson != null) {
                    RawDataUtil.saveRawJson(activity, 0, originalTweetId, additionalJson);
                }

                MyLog.e("raw_data saved [" + action + "][" + fragment.getPaneInfo().getTabKey() + "] tabid=[" + tabId + "] elapsed[{elapsed}ms]", t1);
                break;

            case Delete:
                // 既存のtab_recordを削除する
                final SQLiteDatabase destroyDB = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
                if (destroyDB == null) return;
                // Counts an open database access; the finally block pairs it with
                // incClosedDBAccessCount even if the deletion throws.
                Stats.sDBAccessingCount++;
                // A non-exclusive transaction wraps the single delete; if setTransactionSuccessful
                // is not reached, endTransaction rolls it back.
                MyDatabaseUtil.beginTransactionNonExclusive(destroyDB);
                try {
                    MyDatabaseUtil.deleteTabRecord(destroyDB, tabId, 0, originalTweetId);

                    destroyDB.setTransactionSuccessful();
                } finally {
                    destroyDB.endTransaction();
                    Stats.incClosedDBAccessCount();
                }
                MyLog.e("deleted [" + action + "][" + fragment.getPaneInfo().getTabKey() + "] tabid=[" + tabId + "][1records] elapsed[{elapsed}ms]", t1);
                break;

            case RemoveRetweet:
                // 既存のtab_recordを削除しておく
                final SQLiteDatabase db4 = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
                if (db4 == null) return;
                Stats.sDBAccessingCount++;
                MyDatabaseUtil.beginTransactionNonExclusive(db4);
                try {
                    MyDatabaseUtil.deleteTabRecord(db4, tabId, 0, originalTweetId);

                    db4.setTransactionSuccessful();
                } finally {
                    db4.endTransaction();
                    Stats.incClosedDBAccessCount();
                }
                MyLog.e("deleted [" + action + "][" + fragment.getPaneInfo().getTabKey() + "] tabid=[" + tabId + "][1records] elapsed[{elapsed}ms]", t1);
                break;
        }

    }

}
