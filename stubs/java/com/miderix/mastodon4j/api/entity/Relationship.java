// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import com.google.gson.annotations.SerializedName;

public class Relationship {
    private boolean following;
    @SerializedName("followed_by") private boolean followedBy;

    public boolean isFollowing() { return following; }
    public boolean isFollowedBy() { return followedBy; }
}
