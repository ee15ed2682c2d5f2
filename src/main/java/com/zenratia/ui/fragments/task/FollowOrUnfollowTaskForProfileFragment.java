/*
 * Toggles the follow state toward the account shown in a profile fragment, then refreshes the
 * fragment. The background step reads the fragment's pane info and current relationship, calls
 * unfollow when already following and follow otherwise, and records the call name and start time
 * on the fragment. The post-execute step runs only while the fragment is alive with the same user.
 * It shows a toast chosen from the relationship as it stood before the call, then stores the
 * returned relationship and re-renders.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Relationship;
import com.miderix.mastodon4j.api.method.Accounts;

import jp.quasatro.util.MyLog;

public class FollowOrUnfollowTaskForProfileFragment extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {

    public FollowOrUnfollowTaskForProfileFragment(ProfileFragment fragment) {
        super(fragment);
    }

    @Override
    public Relationship doInBackgroundWithInstanceFragment(MastodonClient client, ProfileFragment fragment, String... params) {

        final PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            MyLog.d("mPaneInfo is null");
            return null;
        }

        if (fragment.mRelationship == null) {
            MyLog.d("mRelationship is null");
            return null;
        }

        // ターゲットユーザのIDを取得
        final long targetId = paneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1);

        Relationship result;
        long begin = System.currentTimeMillis();

        // メソッド種別
        String method;
        // The branch inverts the state loaded before the request: isFollowing true sends an
        // unfollow, false sends a follow.
        if (fragment.mRelationship.isFollowing()) {
            // call rest api
            result = new Accounts(client).postUnFollow(targetId).execute();
            method = "postUnFollow";

        } else {
            // call rest api
            result = new Accounts(client).postFollow(targetId).execute();
            method = "postFollow";
        }

        // 実行時刻を保持
        fragment.setLastTwitterRequestProfile(method, begin);

        return result;
    }

    @Override
    public void onPostExecuteWithContextFragment(Relationship result, Context context, ProfileFragment fragment) {

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        try {

            // result は更新された Relationship
            if (result == null) {
                Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                // Read before mRelationship is replaced below, so it still holds the pre-request
                // state: true means the request was an unfollow, hence the unfollow toast.
                final boolean isFollowing = fragment.mRelationship.isFollowing();
                if (isFollowing) {
                    // FOLLOW -> UNFOLLOW
                    Toast.makeText(fragment.getActivity(), R.string.unfollow_done, Toast.LENGTH_SHORT).show();
                } else {
                    // UNFOLLOW -> FOLLOW
                    Toast.makeText(fragment.getActivity(), R.string.follow_done, Toast.LENGTH_SHORT).show();
                }

                // update Relationship to get latest info
                fragment.mRelationship = result;

                // 描画
                fragment.doRender();
            }

        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the block is only logged; if it is thrown before
            // the assignment, the fragment keeps its old relationship and is not re-rendered.
            MyLog.i(e);
        }
    }
}
