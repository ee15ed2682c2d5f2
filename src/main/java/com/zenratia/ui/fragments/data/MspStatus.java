/*
 * Gson-mapped record of one post. Annotated fields take their values from snake_case JSON keys,
 * and the rest match by field name under Gson's default naming. It carries two ids, mspId and id,
 * plus both content and contentPlain, and both spoilerText and spoilerTextPlain. The getters
 * return fields as stored, except isSensitive, which turns the integer flag into a boolean.
 */
package com.zenratia.ui.fragments.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MspStatus {

    /** MSP向けツートID */
    @SerializedName("msp_id")
    public long mspId;

    /** mastodon向けツートID */
    @SerializedName("id")
    public long id;

    @SerializedName("created_at")
    public String createdAt;

    /**
     * Kept as an int from JSON; isSensitive treats any nonzero value as sensitive, not just 1.
     */
    @SerializedName("sensitive")
    public int sensitive;

    @SerializedName("spoiler_text")
    public String spoilerText;

    public MspAccount account;
    @SerializedName("media_attachments")
    public List<String> mediaAttachments;
    public String content;

    @SerializedName("content_plain")
    public String contentPlain;

    public String url;

    @SerializedName("spoiler_text_plain")
    public String spoilerTextPlain;

    public String getContent() {
        return content;
    }

    public String getContentPlain() {
        return contentPlain;
    }

    public String getSpoilerText() {
        return spoilerText;
    }

    public String getSpoilerTextPlain() {
        return spoilerTextPlain;
    }

    public MspAccount getAccount() {
        return account;
    }

    public List<String> getMediaAttachments() {
        return mediaAttachments;
    }

    public long getMspId() {
        return mspId;
    }

    public long getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isSensitive() {
        return sensitive != 0;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Prints every field for logging; account uses MspAccount's own toString, and null strings
        // print as null.
        return "MspStatus{" +
                "mspId=" + mspId +
                ", id=" + id +
                ", createdAt='" + createdAt + '\'' +
                ", sensitive=" + sensitive +
                ", spoilerText='" + spoilerText + '\'' +
                ", account=" + account +
                ", mediaAttachments=" + mediaAttachments +
                ", content='" + content + '\'' +
                ", contentPlain='" + contentPlain + '\'' +
                ", url='" + url + '\'' +
                ", spoilerTextPlain='" + spoilerTextPlain + '\'' +
                '}';
    }
}
