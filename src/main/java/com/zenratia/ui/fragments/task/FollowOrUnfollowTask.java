/*
 * Task for a follow or unfollow action on a timeline fragment, holding the target screen name and
 * the menu action. Its background step makes no API call: it logs when the fragment has no pane
 * info and returns null in every case. Its post step does nothing.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratia.MenuAction;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Account;

import jp.quasatro.util.MyLog;

public class FollowOrUnfollowTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Account, TimelineFragment> {

    /**
     * Both are stored at construction but are not read by this class's methods.
     */
    public final String mScreenName;
    public final MenuAction mAction;

    public FollowOrUnfollowTask(@NonNull TimelineFragment fragment, @NonNull String screenName, @NonNull MenuAction action) {
        super(fragment);

        mScreenName = screenName;
        mAction = action;
    }

    @Nullable
    @Override
    public Account doInBackgroundWithInstanceFragment(@NonNull MastodonClient client, @NonNull TimelineFragment fragment, String... params) {
        // A missing pane info is only logged; the method returns null either way.
        if (fragment.getPaneInfo() == null) {
            MyLog.b("FollowOrUnfollowTask.doInBackground: mPaneInfo is null");
        }
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(@Nullable Account result, @Nullable Context context, @NonNull TimelineFragment fragment) {

    }
}
