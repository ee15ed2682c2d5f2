// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.method;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.MastodonRequest.Shape;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Relationship;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;

public class Accounts {
    private final MastodonClient client;

    public Accounts(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Account> getAccount(long id) {
        return client.getRequest(client.url("api/v1/accounts/" + id, null).build(), Account.class, Shape.OBJECT);
    }

    public MastodonRequest<Account> getVerifyCredentials() {
        return client.getRequest(client.url("api/v1/accounts/verify_credentials", null).build(), Account.class, Shape.OBJECT);
    }

    /** PATCH api/v1/accounts/update_credentials as multipart: display_name, note and, when given, the image part (avatar or header). */
    public MastodonRequest<Account> updateCredential(String displayName, String note, MultipartBody.Part image) {
        // display_name and note are always added here and the image goes in as a multipart part;
        // mastodon4j leaves out null fields and takes avatar and header as string form fields.
        final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("display_name", displayName).addFormDataPart("note", note);
        if (image != null) body.addPart(image);
        return client.patchRequest(client.url("api/v1/accounts/update_credentials", null).build(), body.build(), Account.class, Shape.OBJECT);
    }

    public MastodonRequest<Pageable<Status>> getStatuses(long id, boolean onlyMedia, boolean excludeReplies, boolean pinned, Range range) {
        HttpUrl.Builder url = client.url("api/v1/accounts/" + id + "/statuses", range);
        if (onlyMedia) url.addQueryParameter("only_media", "true");
        if (excludeReplies) url.addQueryParameter("exclude_replies", "true");
        if (pinned) url.addQueryParameter("pinned", "true");
        return client.getRequest(url.build(), Status.class, Shape.PAGEABLE);
    }

    public MastodonRequest<Pageable<Account>> getFollowing(long id, Range range) {
        return client.getRequest(client.url("api/v1/accounts/" + id + "/following", range).build(), Account.class, Shape.PAGEABLE);
    }

    public MastodonRequest<Pageable<Account>> getFollowers(long id, Range range) {
        return client.getRequest(client.url("api/v1/accounts/" + id + "/followers", range).build(), Account.class, Shape.PAGEABLE);
    }

    public MastodonRequest<List<Relationship>> getRelationships(List<Long> ids) {
        HttpUrl.Builder url = client.url("api/v1/accounts/relationships", null);
        for (Long id : ids) url.addQueryParameter("id[]", String.valueOf(id));
        return client.getRequest(url.build(), Relationship.class, Shape.LIST);
    }

    public MastodonRequest<Relationship> postFollow(long id) {
        return postRelationship(id, "follow");
    }

    public MastodonRequest<Relationship> postUnFollow(long id) {
        return postRelationship(id, "unfollow");
    }

    public MastodonRequest<Relationship> postBlock(long id) {
        return postRelationship(id, "block");
    }

    public MastodonRequest<Relationship> postUnblock(long id) {
        return postRelationship(id, "unblock");
    }

    private MastodonRequest<Relationship> postRelationship(long id, String action) {
        final HttpUrl url = client.url("api/v1/accounts/" + id + "/" + action, null).build();
        return client.postRequest(url, new FormBody.Builder().build(), Relationship.class, Shape.OBJECT);
    }
}
