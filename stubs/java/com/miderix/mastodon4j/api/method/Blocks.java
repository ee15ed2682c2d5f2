// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;

import okhttp3.HttpUrl;

public class Blocks {
    private final MastodonClient client;

    public Blocks(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Pageable<Account>> getBlocks(Range range) {
        final HttpUrl url = client.url("api/v1/blocks", range).build();
        return client.getRequest(url, Account.class, Shape.PAGEABLE);
    }
}
