/*
 * Reads a saved profile JSON from the fragment's cache file in the background. On the UI thread it
 * either renders that JSON or schedules a full reload. Cache files older than two days are deleted
 * and treated as missing. When a cached account is rendered and the fragment has no relationship
 * yet, a relationship fetch starts unless the pane targets the tab's own account.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.AppBase;
import com.zenratia.PaneInfo;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.MyMastodonAsyncTask;
import com.miderix.mastodon4j.api.entity.Account;

import java.io.File;

import jp.quasatro.util.MyLog;

// プロフィールのキャッシュファイルをロードして表示する
public class ProfileCacheFileLoadTask extends MyMastodonAsyncTask<String, Void, String> {

    public ProfileFragment mProfileFragment;
    public final PaneInfo mPaneInfo;

    public ProfileCacheFileLoadTask(ProfileFragment profileFragment, Context context, PaneInfo paneInfo) {
        super(context);
        mProfileFragment = profileFragment;
        mPaneInfo = paneInfo;
    }

    @Override
    public String doInBackground(String... params) {

        //noinspection SimplifiableIfStatement
        if (mPaneInfo == null) return null;

        // Each early exit returns null, which the UI step treats as no cache and answers with a
        // reload.
        if (mProfileFragment.getZenraTiaActivity() == null) return null;

        // すこし待つ
        if (!mProfileFragment.delayForTabLoad(ProfileCacheFileLoadTask.class.getSimpleName())) return null;

        final String filename = mProfileFragment.getProfileCacheFilename(mPaneInfo);
        if (filename == null) {
            MyLog.d("cannot get filename");
            return null;
        }
        MyLog.d("file[" + filename + "]");

        File cacheFile = mProfileFragment.getTabAccountCacheFile(filename);
        if (cacheFile != null && cacheFile.exists()) {
            // Age is in whole seconds. For example, a file last written three days ago gives
            // 259200, which is above the 172800 limit, so the file is deleted and null is
            // returned, triggering a reload.
            long elapsed = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000L;
            // 2日 (172800秒) を超えたキャッシュは破棄する
            if (elapsed > 172800L) {
                MyLog.d("キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsed + "s]");
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();

                return null;
            }

            MyLog.d("cache file elapsed[" + elapsed + "s]");
            final String json = mProfileFragment.loadTabAccountCacheFile(filename);

            // relationship のキャッシュファイルを読み込む
            mProfileFragment.loadRelationshipFromCacheFile();

            // The relationship cache is read on this background thread before the UI-thread step
            // below tests mRelationship.
            return json;
        } else {
            MyLog.d("file not found");
            return null;
        }
    }

    @Override
    public void onPostExecuteWithContext(String json, Context context) {

        //noinspection SimplifiableIfStatement
        if (mProfileFragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // Null covers a missing, expired or unreadable cache and every early exit above. The
        // reload is posted with a 100 ms delay rather than run inline.
        if (json == null) {
            mProfileFragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProfileFragment.doReload();
                }
            }, 100L);
        } else {
            mProfileFragment.mLoadedAccount = AppBase.sGson.fromJson(json, Account.class);
            mProfileFragment.doRender();

            if (mProfileFragment.mRelationship == null) {
                long targetId = mPaneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1);
                // A target of -1 or the tab's own id marks the user's own profile, so there is no
                // relationship to fetch.
                if (targetId == -1 || targetId == mProfileFragment.getTabAccountUserId()) {
                    MyLog.b("no screenname (may be me?)");
                    return;
                }

                // relationship を取得する
                new RelationshipLoadTask(mProfileFragment).parallelExecute();
            }
        }
    }
}
