// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.entity.Attachment;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;

public class Media {
    private final MastodonClient client;

    public Media(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Attachment> postMedia(MultipartBody.Part file) {
        final HttpUrl url = client.url("api/v1/media", null).build();
        final MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(file).build();
        return client.postRequest(url, body, Attachment.class, Shape.OBJECT);
    }
}
