// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import com.google.gson.annotations.SerializedName;

public class Notification {
    private long id;
    private String type;
    @SerializedName("created_at") private String createdAt;
    private Account account;
    private Status status;

    public long getId() { return id; }
    /** mention, reblog, favourite, follow, or another server-defined type. */
    public String getType() { return Entities.str(type); }
    public String getCreatedAt() { return Entities.str(createdAt); }
    public Account getAccount() { return account; }
    /** Null for follow notifications. */
    public Status getStatus() { return status; }
}
