// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike the library's Account, there is no locked field, so the JSON "locked" key is dropped and
 * there is no isLocked getter.
 */
public class Account {
    private long id;
    @SerializedName("username") private String userName;
    private String acct;
    @SerializedName("display_name") private String displayName;
    private String note;
    private String url;
    private String avatar;
    private String header;
    @SerializedName("created_at") private String createdAt;
    @SerializedName("followers_count") private int followersCount;
    @SerializedName("following_count") private int followingCount;
    @SerializedName("statuses_count") private int statusesCount;

    public long getId() { return id; }
    public String getUserName() { return Entities.str(userName); }
    public String getAcct() { return Entities.str(acct); }
    public String getDisplayName() { return Entities.str(displayName); }
    public String getNote() { return Entities.str(note); }
    public String getUrl() { return Entities.str(url); }
    public String getAvatar() { return Entities.str(avatar); }
    public String getHeader() { return Entities.str(header); }
    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' as the server sends it. */
    public String getCreatedAt() { return Entities.str(createdAt); }
    public int getFollowersCount() { return followersCount; }
    public int getFollowingCount() { return followingCount; }
    public int getStatusesCount() { return statusesCount; }
}
