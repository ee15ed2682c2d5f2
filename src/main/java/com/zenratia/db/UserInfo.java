/*
 * Holds a user's id, screen name, name, profile URL and timestamps. Both names default to empty
 * strings.
 */
package com.zenratia.db;

public class UserInfo {
    public long userId = 0;
    public String screenName = "";
    public String name = "";
    public String profileUrl = null;

    /**
     * 最後にIDをメンションした時刻
     */
    public long lastMentionedAt = 0;

    public long createdAt = 0;
    public long updatedAt = 0;
}
