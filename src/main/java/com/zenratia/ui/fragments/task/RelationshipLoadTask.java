/*
 * Fetches the relationship between the tab account and the pane's target account, then renders it
 * on the UI thread. The background step returns null, and the UI step then shows a failure toast,
 * when the pane info is missing or the target is the tab's own account (-1 or an equal id). A
 * loaded relationship is stored on the fragment even while the activity is in the background.
 * Rendering and the page-loaded callback happen only in the foreground.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Relationship;
import com.miderix.mastodon4j.api.method.Accounts;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.MyLog;

public class RelationshipLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {

    public RelationshipLoadTask(ProfileFragment profileFragment) {
        super(profileFragment);
    }

    @Override
    public Relationship doInBackgroundWithInstanceFragment(MastodonClient client, ProfileFragment profileFragment, String... params) {
        PaneInfo paneInfo = profileFragment.getPaneInfo();
        if (paneInfo == null) {
            MyLog.b("RelationshipLoadTask.doInBackground: mPaneInfo is null");
            return null;
        }

        profileFragment.getActivity();

        final long targetAccountId = paneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1);

        if (targetAccountId == -1 || targetAccountId == profileFragment.getTabAccountUserId()) {
            MyLog.b("no screenname (may be me?)");
            return null;
        }

        // 自分以外のアカウントであること

        long startTime = System.currentTimeMillis();

        final ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(targetAccountId);
        // The API takes a list of ids. A one-element list is sent, and the first entry of the
        // response is taken as this target's relationship.
        final List<Relationship> relationships = new Accounts(client).getRelationships(ids).execute();

        profileFragment.setLastTwitterRequestProfile("getRelationships", startTime);

        return relationships.get(0);
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship loadedRelationship, Context context, ProfileFragment profileFragment) {

        //noinspection SimplifiableIfStatement
        if (profileFragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        // NullPointerExceptions raised while updating the fragment or activity are logged and
        // swallowed.
        try {
            if (loadedRelationship == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // 表示更新
                profileFragment.mRelationship = loadedRelationship;

                MyLog.d( "relationship loaded");

                final ZenraTiaBase zenraTiaActivity = profileFragment.getZenraTiaActivity();
                // Activity がない、またはバックグラウンドなら中断する
                if (zenraTiaActivity == null || !zenraTiaActivity.mIsForeground) {
                    MyLog.t("バックグラウンドなので終了する");
                    return;
                }

                profileFragment.doRender();

                zenraTiaActivity.onZenraTiaPageLoaded();

                // friend/follower idsを更新するか

                loadFriendFollowerIdsIfChanged(profileFragment, loadedRelationship);
            }
        } catch (NullPointerException e) {
            MyLog.i(e);
        }
    }

    private void loadFriendFollowerIdsIfChanged(ProfileFragment profileFragment, Relationship loadedRelationship) {
    }
}
