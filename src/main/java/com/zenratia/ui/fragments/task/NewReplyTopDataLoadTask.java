/*
 * Declares a Mastodon task bound to a TimelineFragment, with the same type parameters as
 * MastodonLoadTask. Its background step returns no page, and its completion step does nothing.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.entity.Status;

public class NewReplyTopDataLoadTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Pageable<Status>, TimelineFragment> {

    public NewReplyTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
    }

    @Override
    public Pageable<com.miderix.mastodon4j.api.entity.Status> doInBackgroundWithInstanceFragment(final MastodonClient client, final TimelineFragment fragment, String... params) {
        // Returns null without using the client, so no request is made.
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(Pageable<com.miderix.mastodon4j.api.entity.Status> statuses,
                                                 final Context context,
                                                 final TimelineFragment fragment) {

    }
};
