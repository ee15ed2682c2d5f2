/*
 * The background step waits for the fragment's tab-load delay and returns null on every path. The
 * UI-thread step decides what to do with that result. With no relationship, it starts a network
 * fetch unless the pane's screen name is missing or matches the tab account; with one, it
 * re-renders the fragment.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.PaneInfo;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.MyMastodonAsyncTask;
import com.miderix.mastodon4j.api.entity.Relationship;

import jp.quasatro.util.MyLog;

// プロフィールのrelationキャッシュファイルをロードして表示する
public class ProfileRelationCacheFileLoadTask extends MyMastodonAsyncTask<String, Void, Relationship> {

    public ProfileFragment mProfileFragment;
    public final PaneInfo mPaneInfo;

    public ProfileRelationCacheFileLoadTask(ProfileFragment profileFragment, Context context, PaneInfo paneInfo) {
        super(context);
        mProfileFragment = profileFragment;
        mPaneInfo = paneInfo;
    }

    @Override
    public Relationship doInBackground(String... params) {

        //noinspection SimplifiableIfStatement
        if (mPaneInfo == null) return null;

        if (mProfileFragment.getZenraTiaActivity() == null) return null;

        // すこし待つ
        if (!mProfileFragment.delayForTabLoad(ProfileRelationCacheFileLoadTask.class.getSimpleName())) return null;

        // 処理は ProfileCacheFileLoadTask にまとめたので未使用
        return null;
    }

    @Override
    public void onPostExecuteWithContext(Relationship relationship, Context context) {

        //noinspection SimplifiableIfStatement
        if (mProfileFragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (relationship == null) {
            // キャッシュなし

            String screenName = mPaneInfo.getParam("SCREEN_NAME");
            // This check compares screen names rather than TARGET_ACCOUNT_ID, so a missing
            // SCREEN_NAME parameter is treated as the user's own profile.
            if (screenName == null || screenName.equals(mProfileFragment.getTabAccountScreenName())) {
                MyLog.b("no screenname (may be me?)");
                return;
            }

            // relationship 取得
            new RelationshipLoadTask(mProfileFragment).parallelExecute();
        } else {
            // キャッシュあり

            // 表示更新
            mProfileFragment.doRender();
        }
    }
}
