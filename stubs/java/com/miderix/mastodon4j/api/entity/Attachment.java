// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import com.google.gson.annotations.SerializedName;

public class Attachment {
    private long id;
    private String type;
    private String url;
    @SerializedName("remote_url") private String remoteUrl;
    @SerializedName("preview_url") private String previewUrl;
    @SerializedName("text_url") private String textUrl;

    private Attachment() {
    }

    public Attachment(long id, String type, String url, String remoteUrl, String previewUrl, String textUrl) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.remoteUrl = remoteUrl;
        this.previewUrl = previewUrl;
        this.textUrl = textUrl;
    }

    public long getId() { return id; }
    /** image, video, gifv or unknown. */
    public String getType() { return Entities.str(type); }
    public String getUrl() { return Entities.str(url); }
    /**
     * A missing remote_url reads as "" in this stub, unlike mastodon4j, where remoteUrl is
     * nullable.
     */
    public String getRemoteUrl() { return Entities.str(remoteUrl); }
    public String getPreviewUrl() { return Entities.str(previewUrl); }
}
