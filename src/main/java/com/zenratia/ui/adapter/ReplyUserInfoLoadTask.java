/*
 * Background task that finds the account being replied to and draws its icon into a given
 * ImageView. doInBackground waits briefly, then tries the shared in-memory user cache, then a
 * per-account profile JSON file, and finally a mastodon4j account request. On a successful request
 * it writes the raw JSON to that file and the account into the memory cache. onPostExecute skips
 * drawing when the icon's Long tag names a different account, and otherwise hands the drawing to
 * the adapter's __prepareThumbArea at half the thumbnail size.
 */
package com.zenratia.ui.adapter;

import android.os.SystemClock;
import android.widget.ImageView;

import com.zenratia.AppBase;
import com.zenratia.Stats;
import com.zenratia.TPConfig;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;
import com.miderix.mastodon4j.api.method.Accounts;

import java.util.ArrayList;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * ユーザー情報をロードして設定する
 */
public class ReplyUserInfoLoadTask extends MyAsyncTask<Void, Void, Account> {

    /**
     * This view may be recycled for another row while the task runs, which is why onPostExecute
     * checks its tag.
     */
    public final ImageView mReplyUserIcon;

    public final long mInReplyToAccountId;

    /**
     * Supplies the activity and owning account id used for the cache file and the client, and
     * draws the result.
     */
    public MyRowAdapterForTimeline mMyRowAdapterForTimeline;

    /**
     * Constructor
     *
     * @param adapter timeline adapter
     * @param replyUserIcon target imageview
     * @param inReplyToAccountId target id
     */
    public ReplyUserInfoLoadTask(MyRowAdapterForTimeline adapter, ImageView replyUserIcon, long inReplyToAccountId) {
        mMyRowAdapterForTimeline = adapter;
        mReplyUserIcon = replyUserIcon;
        mInReplyToAccountId = inReplyToAccountId;
    }

    @Override
    public Account doInBackground(Void... params) {
        // 読み込み開始前に少し待つ
        SystemClock.sleep(300);

        MyLog.d("start[" + mInReplyToAccountId + "]");

        // Cancellation is checked only once, after the wait, so a cancel that arrives during the
        // network request does not stop it.
        if (isCancelled()) {
            MyLog.d("canceled[" + mInReplyToAccountId + "]");
            return null;
        }

        final Account accountFromCache = AppBase.sUserCacheByAccountId.get(mInReplyToAccountId);
        if (accountFromCache != null) {
            // キャッシュ済み
            MyLog.d("memory cache loaded[" + mInReplyToAccountId + "]");
            return accountFromCache;
        }

        // ユーザファイルキャッシュからの読み込み
        final Account accountFromCacheFile =
            MyRowAdapterUtil.loadProfileCacheFile(
                mMyRowAdapterForTimeline.mActivity,
                mMyRowAdapterForTimeline.mAccountId,
                mInReplyToAccountId);
        // A file hit is also put into the memory cache, so later tasks for the same id stop at the
        // memory lookup.
        if (accountFromCacheFile != null) {
            // キャッシュ済み
            AppBase.sUserCacheByAccountId.put(mInReplyToAccountId, accountFromCacheFile);
            return accountFromCacheFile;
        }

        // ロード

        MastodonClient client = AccountUtil.getMastodonClient(mMyRowAdapterForTimeline.mActivity, mMyRowAdapterForTimeline.mAccountId);
        // With no client, the task returns null, and onPostExecute only logs "not found".
        if (client == null) {
            return null;
        }
        Account account = null;
        try {
            // This counter is paired with the increment in finally, so every request that starts
            // is also counted as closed, even when it throws.
            Stats.sNetworkConnections++;
            // Collects the raw JSON delivered by the doOnJson callback; the list is final so the
            // anonymous class can add to it.
            final ArrayList<String> jsonBox = new ArrayList<>();

            Accounts statuses = new Accounts(client);
            MastodonRequest<Account> resp = statuses.getAccount(mInReplyToAccountId)
                .doOnJson(new MastodonRequest.Action1<String>() {
                    @Override
                    public void invoke(String json) {
                        jsonBox.add(json);
                    }
                });

            account = resp.execute();
            // Both caches are written only when exactly one JSON body was captured; otherwise the
            // account is still returned but not cached.
            if (account != null && jsonBox.size() == 1) {
                // This name matches the one loadProfileCacheFile reads, so the next lookup for
                // this id hits the file.
                final String filePath = "profile_" + mInReplyToAccountId + ".json";
                TPUtil.dumpAccountCacheFile(mMyRowAdapterForTimeline.mActivity,
                    mMyRowAdapterForTimeline.mAccountId,
                    filePath,
                    jsonBox.get(0));

                // Add cache
                AppBase.sUserCacheByAccountId.put(mInReplyToAccountId, account);
            }

            MyLog.d("show account[" + mInReplyToAccountId + "]");
        } catch (Mastodon4jRequestException e) {
            MyLog.i(e);
            return null;
        } finally {
            Stats.incClosedNetworkConnections();
        }
        return account;
    }

    @Override
    public void onPostExecute(final Account account) {
        if (account != null) {

            final Object tagData = mReplyUserIcon.getTag();
            // A tag that is not a Long, including null, does not block drawing.
            if (tagData instanceof Long) {
                // Tag が対象 ID の場合のみ表示を更新する
                final long tagDataAsLong = (long) tagData;
                if (mInReplyToAccountId != tagDataAsLong) {
                    MyLog.d("another tag[" + mInReplyToAccountId + "]");
                    // The early return still calls super, just as the normal path does at the end.
                    super.onPostExecute(account);
                    return;
                }

            }

            // 与えられたユーザーの状態を表示する
            MyLog.d("render[" + mInReplyToAccountId + "]");

            // 画像
            mMyRowAdapterForTimeline.__prepareThumbArea(mReplyUserIcon, account, TPConfig.thumbnailSizeDip / 2, null);

        } else {
            MyLog.d("not found[" + mInReplyToAccountId + "]");
        }

        super.onPostExecute(account);
    }
}
