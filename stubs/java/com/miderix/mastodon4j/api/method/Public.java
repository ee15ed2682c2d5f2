// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Instance;
import com.miderix.mastodon4j.api.entity.Results;
import com.miderix.mastodon4j.api.entity.Status;

import okhttp3.HttpUrl;
import okhttp3.Response;

public class Public {
    private final MastodonClient client;

    public Public(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Instance> getInstance() {
        final HttpUrl url = client.url("api/v1/instance", null).build();
        return client.getRequest(url, Instance.class, Shape.OBJECT);
    }

    /** Tries /api/v2/search first and falls back to /api/v1/search when the server has no v2 (404). */
    public MastodonRequest<Results> getSearch(String query, boolean resolve) {
        final HttpUrl v2 = searchUrl("api/v2/search", query, resolve);
        final HttpUrl v1 = searchUrl("api/v1/search", query, resolve);
        // mastodon4j's getSearch queries api/v1/search alone; the v2 attempt with its 404 fallback
        // belongs to this stub only.
        return new MastodonRequest<>(() -> {
            Response r = client.get(v2);
            if (r.code() != 404) return r;
            r.close();
            return client.get(v1);
        }, client.getSerializer(), Results.class, Shape.OBJECT);
    }

    public MastodonRequest<Pageable<Status>> getLocalPublic(Range range) {
        return timeline(range, true);
    }

    public MastodonRequest<Pageable<Status>> getFederatedPublic(Range range) {
        return timeline(range, false);
    }

    private MastodonRequest<Pageable<Status>> timeline(Range range, boolean local) {
        HttpUrl.Builder b = client.url("api/v1/timelines/public", range);
        if (local) b.addQueryParameter("local", "true");
        final HttpUrl url = b.build();
        return client.getRequest(url, Status.class, Shape.PAGEABLE);
    }

    private HttpUrl searchUrl(String path, String query, boolean resolve) {
        HttpUrl.Builder b = client.url(path, null).addQueryParameter("q", query);
        if (resolve) b.addQueryParameter("resolve", "true");
        return b.build();
    }
}
