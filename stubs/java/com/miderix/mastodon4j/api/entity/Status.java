// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Unlike the library's Status, no uri, reblogged or visibility field is read, so those JSON keys
 * are dropped and a caller cannot tell whether the user boosted the status or which visibility it
 * was posted with.
 */
public class Status {
    public enum Visibility {
        Public("public"), Unlisted("unlisted"), Private("private"), Direct("direct");

        private final String value;

        Visibility(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private long id;
    private String url;
    private Account account;
    @SerializedName("in_reply_to_id") private Long inReplyToId;
    @SerializedName("in_reply_to_account_id") private Long inReplyToAccountId;
    private Status reblog;
    private String content;
    @SerializedName("created_at") private String createdAt;
    @SerializedName("reblogs_count") private int reblogsCount;
    @SerializedName("favourites_count") private int favouritesCount;
    private boolean favourited;
    private boolean sensitive;
    @SerializedName("spoiler_text") private String spoilerText;
    @SerializedName("media_attachments") private List<Attachment> mediaAttachments;
    private List<Mention> mentions;
    private List<Tag> tags;
    private Application application;

    public long getId() { return id; }
    public String getUrl() { return Entities.str(url); }
    public Account getAccount() { return account; }
    /** Null for a status that is not a reply. */
    public Long getInReplyToId() { return inReplyToId; }
    public Long getInReplyToAccountId() { return inReplyToAccountId; }
    /** The boosted status, or null. */
    public Status getReblog() { return reblog; }
    public String getContent() { return Entities.str(content); }
    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' as the server sends it. */
    public String getCreatedAt() { return Entities.str(createdAt); }
    public int getReblogsCount() { return reblogsCount; }
    public int getFavouritesCount() { return favouritesCount; }
    public boolean isFavourited() { return favourited; }
    public boolean isSensitive() { return sensitive; }
    public String getSpoilerText() { return Entities.str(spoilerText); }
    public List<Attachment> getMediaAttachments() { return mediaAttachments = Entities.list(mediaAttachments); }
    public List<Mention> getMentions() { return mentions = Entities.list(mentions); }
    public List<Tag> getTags() { return tags = Entities.list(tags); }
    /** Null when the server does not say which app posted it. */
    public Application getApplication() { return application; }
}
