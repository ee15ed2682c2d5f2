// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api;

public class Range {
    private final Long maxId;
    private final Long sinceId;
    private final int limit;

    public Range(Long maxId, Long sinceId, int limit) {
        this.maxId = maxId;
        this.sinceId = sinceId;
        this.limit = limit;
    }

    public Long getMaxId() {
        return maxId;
    }

    public Long getSinceId() {
        return sinceId;
    }

    public int getLimit() {
        return limit;
    }
}
