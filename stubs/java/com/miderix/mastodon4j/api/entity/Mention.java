// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

public class Mention {
    private long id;
    private String username;
    private String acct;
    private String url;

    public long getId() { return id; }
    public String getUsername() { return Entities.str(username); }
    public String getAcct() { return Entities.str(acct); }
    public String getUrl() { return Entities.str(url); }
}
