// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Notification;

import okhttp3.HttpUrl;

public class Notifications {
    private final MastodonClient client;

    public Notifications(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Pageable<Notification>> getNotifications(Range range) {
        final HttpUrl url = client.url("api/v1/notifications", range).build();
        return client.getRequest(url, Notification.class, Shape.PAGEABLE);
    }
}
