// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

public class Application {
    private String name;
    private String website;

    public String getName() { return Entities.str(name); }
    /** May be null. */
    public String getWebsite() { return website; }
}
