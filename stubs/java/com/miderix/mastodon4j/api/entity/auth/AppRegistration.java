// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity.auth;

import com.google.gson.annotations.SerializedName;

public class AppRegistration {
    @SerializedName("client_id") private String clientId;
    @SerializedName("client_secret") private String clientSecret;

    public String getClientId() { return clientId; }
    public String getClientSecret() { return clientSecret; }
}
