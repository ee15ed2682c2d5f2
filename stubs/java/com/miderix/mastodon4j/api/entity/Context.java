// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import java.util.List;

public class Context {
    private List<Status> ancestors;
    private List<Status> descendants;

    /** Mutable (callers reverse it in place). */
    public List<Status> getAncestors() { return ancestors = Entities.list(ancestors); }
    public List<Status> getDescendants() { return descendants = Entities.list(descendants); }
}
