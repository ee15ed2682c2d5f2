// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

public class Tag {
    private String name;
    private String url;

    private Tag() {
    }

    public Tag(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() { return Entities.str(name); }
    public String getUrl() { return Entities.str(url); }
}
