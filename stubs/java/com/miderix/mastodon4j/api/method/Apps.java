// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Scope;
import com.miderix.mastodon4j.api.entity.auth.AccessToken;
import com.miderix.mastodon4j.api.entity.auth.AppRegistration;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

public class Apps {
    private final MastodonClient client;

    public Apps(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<AppRegistration> createApp(String clientName, String redirectUris, Scope scope, String website) {
        final HttpUrl url = client.url("api/v1/apps", null).build();
        final FormBody body = new FormBody.Builder()
                .add("client_name", clientName)
                .add("redirect_uris", redirectUris)
                .add("scopes", scope.toString())
                .add("website", website)
                .build();
        return client.postRequest(url, body, AppRegistration.class, Shape.OBJECT);
    }

    /** No request: the authorize page URL to open in a browser. redirectUri must already be URL-encoded. */
    public String getOAuthUrl(String clientId, Scope scope, String redirectUri) {
        // The URL builder percent-encodes client_id and scope here, so the spaces in "read write
        // follow" become %20; mastodon4j joins all four values into the query unencoded.
        return client.url("oauth/authorize", null)
                .addQueryParameter("client_id", clientId)
                .addEncodedQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", scope.toString())
                .build().toString();
    }

    public MastodonRequest<AccessToken> getAccessToken(String clientId, String clientSecret, String redirectUri, String code, String grantType) {
        final HttpUrl url = client.url("oauth/token", null).build();
        final FormBody body = new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("redirect_uri", redirectUri)
                .add("code", code)
                .add("grant_type", grantType)
                .build();
        return client.postRequest(url, body, AccessToken.class, Shape.OBJECT);
    }
}
