// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Status;

import okhttp3.HttpUrl;

/**
 * Builds a pageable home-timeline status request from the given range through the held client.
 */
public class Timelines {
    private final MastodonClient client;

    public Timelines(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Pageable<Status>> getHome(Range range) {
        final HttpUrl url = client.url("api/v1/timelines/home", range).build();
        return client.getRequest(url, Status.class, Shape.PAGEABLE);
    }
}
