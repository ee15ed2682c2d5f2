// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Context;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

public class Statuses {
    private final MastodonClient client;

    public Statuses(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Status> getStatus(long id) {
        final HttpUrl url = client.url("api/v1/statuses/" + id, null).build();
        return client.getRequest(url, Status.class, Shape.OBJECT);
    }

    public MastodonRequest<Context> getContext(long id) {
        final HttpUrl url = client.url("api/v1/statuses/" + id + "/context", null).build();
        return client.getRequest(url, Context.class, Shape.OBJECT);
    }

    public MastodonRequest<Pageable<Account>> getFavouritedBy(long id, Range range) {
        final HttpUrl url = client.url("api/v1/statuses/" + id + "/favourited_by", range).build();
        return client.getRequest(url, Account.class, Shape.PAGEABLE);
    }

    public MastodonRequest<Pageable<Account>> getRebloggedBy(long id, Range range) {
        final HttpUrl url = client.url("api/v1/statuses/" + id + "/reblogged_by", range).build();
        return client.getRequest(url, Account.class, Shape.PAGEABLE);
    }

    public MastodonRequest<Status> postStatus(String status, Long inReplyToId, List<Long> mediaIds, boolean sensitive,
                                              String spoilerText, Status.Visibility visibility) {
        final FormBody.Builder form = new FormBody.Builder().add("status", status);
        if (inReplyToId != null) form.add("in_reply_to_id", String.valueOf(inReplyToId));
        if (mediaIds != null) {
            for (Long mediaId : mediaIds) form.add("media_ids[]", String.valueOf(mediaId));
        }
        form.add("sensitive", String.valueOf(sensitive));
        if (spoilerText != null) form.add("spoiler_text", spoilerText);
        form.add("visibility", visibility.getValue());
        final FormBody body = form.build();
        final HttpUrl url = client.url("api/v1/statuses", null).build();
        return client.postRequest(url, body, Status.class, Shape.OBJECT);
    }

    /** Runs at once; a non-2xx answer throws. */
    public void deleteStatus(long id) throws Mastodon4jRequestException {
        final HttpUrl url = client.url("api/v1/statuses/" + id, null).build();
        new MastodonRequest<Object>(() -> client.delete(url), client.getSerializer(), Object.class, Shape.OBJECT).execute();
    }

    public MastodonRequest<Status> postReblog(long id) {
        return postAction(id, "reblog");
    }

    public MastodonRequest<Status> postUnreblog(long id) {
        return postAction(id, "unreblog");
    }

    public MastodonRequest<Status> postFavourite(long id) {
        return postAction(id, "favourite");
    }

    public MastodonRequest<Status> postUnfavourite(long id) {
        return postAction(id, "unfavourite");
    }

    private MastodonRequest<Status> postAction(long id, String action) {
        final HttpUrl url = client.url("api/v1/statuses/" + id + "/" + action, null).build();
        return client.postRequest(url, new FormBody.Builder().build(), Status.class, Shape.OBJECT);
    }
}
