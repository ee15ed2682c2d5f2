/*
 * Fetches the target account from the server in the background, writes the raw response JSON to
 * the fragment's cache file, and renders the account on the UI thread. The target defaults to the
 * tab's own account when the pane has no TARGET_ACCOUNT_ID. After rendering, a relationship fetch
 * starts only for another user's profile, and the activity is told the page has loaded. The UI
 * step stops if the fragment is dead, the account has changed, or this task is no longer the
 * fragment's current task.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import b.a.a.a.StringBuilderHelper;

import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.method.Accounts;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class ProfileLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Account, ProfileFragment> {

    public final String mCacheFilename;

    public ProfileLoadTask(ProfileFragment profileFragment, String cacheFilename) {
        super(profileFragment);
        mCacheFilename = cacheFilename;
    }

    @Override
    public Account doInBackgroundWithInstanceFragment(MastodonClient client, ProfileFragment profileFragment, String... params) {

        PaneInfo paneInfo = profileFragment.getPaneInfo();
        if (paneInfo == null) {
            MyLog.b("ProfileLoadTask.doInBackground: mPaneInfo is null");
            return null;
        }

        final FragmentActivity activity = profileFragment.getActivity();

        // -1 is the default for a missing parameter and marks the user's own profile.
        long targetId = paneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1);
        if (targetId == -1) {
            // 自分自身のプロフィール
            targetId = profileFragment.getTabAccountUserId();
        }

        long startTime = System.currentTimeMillis();

        final ArrayList<String> jsonStrings = new ArrayList<String>();
        Account account = null;
        // doOnJson collects the raw response text, so that text, rather than a re-serialized
        // Account, is what gets written to the cache.
        account = new Accounts(client).getAccount(targetId)
                .doOnJson(new MastodonRequest.Action1<String>() {
                    @Override
                    public void invoke(String json) {
                        jsonStrings.add(json);
                    }
                })
                .execute();

        profileFragment.setLastTwitterRequestProfile("getAccount", startTime);

        // キャッシュ保存
        if (jsonStrings.size() >= 1) {
            MyLog.d(StringBuilderHelper.create("save to [").append(mCacheFilename).append("]").toString());
            // Only the first captured string is written, and nothing is written if no JSON was
            // captured.
            profileFragment.dumpTabAccountCacheFile(activity, mCacheFilename, jsonStrings.get(0));
        }

        return account;
    }

    @Override
    public void onPostExecuteWithContextFragment(Account loadedAccount, Context context, ProfileFragment profileFragment) {

        //noinspection SimplifiableIfStatement
        if (profileFragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // A false result means another task has replaced this one, so this result is discarded.
        if (!profileFragment.unsetCurrentTask(this)) return;

        // NullPointerExceptions raised while updating the fragment or activity are logged and
        // swallowed.
        try {
            if (loadedAccount == null) {
                Toast.makeText(profileFragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // 表示更新
                profileFragment.mLoadedAccount = loadedAccount;

                // mLoadedAccount is set before the foreground check, so a result that arrives
                // while in the background is kept on the fragment even though nothing is drawn
                // now.
                final ZenraTiaBase zenraTiaActivity = profileFragment.getZenraTiaActivity();
                // Activity がない、またはバックグラウンドなら中断する
                if (zenraTiaActivity == null || !zenraTiaActivity.mIsForeground) {
                    MyLog.t("バックグラウンドなので終了する");
                    return;
                }
                profileFragment.doRender();

                long targetId = profileFragment.getPaneInfo().getParamAsLong("TARGET_ACCOUNT_ID", -1);
                if (targetId == -1 || targetId == profileFragment.getTabAccountUserId()) {
                    MyLog.b("no screenname (may be me?)");
                } else {
                    // relationship 取得
                    new RelationshipLoadTask(profileFragment).parallelExecute();
                }

                zenraTiaActivity.onZenraTiaPageLoaded();
            }

        } catch (NullPointerException e) {
            MyLog.i(e);
        }

    }
}
