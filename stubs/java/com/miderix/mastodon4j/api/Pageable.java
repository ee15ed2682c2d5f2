// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api;

import java.util.List;

public class Pageable<T> {
    private final List<T> part;
    private final Link link;

    public Pageable(List<T> part, Link link) {
        this.part = part;
        this.link = link;
    }

    public List<T> getPart() {
        return part;
    }

    public Link getLink() {
        return link;
    }

    /** The page older than this one. */
    public Range nextRange(int limit) {
        return new Range(link == null ? null : link.maxId, null, limit);
    }
}
