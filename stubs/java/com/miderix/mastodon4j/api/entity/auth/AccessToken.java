// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity.auth;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("access_token") private String accessToken;

    public String getAccessToken() { return accessToken; }
}
