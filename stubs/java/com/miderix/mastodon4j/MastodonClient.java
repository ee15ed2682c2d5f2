// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

public class MastodonClient {
    private final String instanceName;
    private final String baseUrl;
    private final OkHttpClient client;
    private final Gson gson;

    private MastodonClient(String instanceName, OkHttpClient client, Gson gson) {
        this.instanceName = instanceName;
        this.baseUrl = baseUrlOf(instanceName);
        this.client = client;
        this.gson = gson;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public static class Builder {
        private final String instanceName;
        private final OkHttpClient.Builder okHttpClientBuilder;
        private final Gson gson;
        private String accessToken;

        public Builder(String instanceName, OkHttpClient.Builder okHttpClientBuilder, Gson gson) {
            this.instanceName = instanceName;
            this.okHttpClientBuilder = okHttpClientBuilder;
            this.gson = gson;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        // The shared builder is only read: the token goes into a per-client interceptor added on a copy.
        public MastodonClient build() {
            OkHttpClient.Builder own = okHttpClientBuilder.build().newBuilder();
            if (baseUrlOf(instanceName).startsWith("http://")) {
                List<ConnectionSpec> specs = new ArrayList<>(own.build().connectionSpecs());
                if (!specs.contains(ConnectionSpec.CLEARTEXT)) {
                    specs.add(ConnectionSpec.CLEARTEXT);
                    own.connectionSpecs(specs);
                }
            }
            final String token = accessToken;
            if (token != null && !token.isEmpty()) {
                own.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token).build()));
            }
            return new MastodonClient(instanceName, own.build(), gson);
        }
    }

    // ---- internal helpers for the method classes (public because they live in another package) ----

    private static String baseUrlOf(String instanceName) {
        String name = instanceName == null ? "" : instanceName.trim();
        int colon = name.lastIndexOf(':');
        String host = colon >= 0 ? name.substring(0, colon) : name;
        boolean local = host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost");
        return (local ? "http://" : "https://") + name;
    }

    public Gson getSerializer() {
        return gson;
    }

    /** URL for a path relative to the instance ("api/v1/..."), with the range as query parameters. */
    public HttpUrl.Builder url(String path, Range range) {
        HttpUrl.Builder b;
        try {
            b = HttpUrl.get(baseUrl + "/" + path).newBuilder();
        } catch (IllegalArgumentException e) {
            throw new Mastodon4jRequestException(e);
        }
        if (range != null) {
            if (range.getMaxId() != null) b.addQueryParameter("max_id", String.valueOf(range.getMaxId()));
            if (range.getSinceId() != null) b.addQueryParameter("since_id", String.valueOf(range.getSinceId()));
            if (range.getLimit() > 0) b.addQueryParameter("limit", String.valueOf(range.getLimit()));
        }
        return b;
    }

    public Response get(HttpUrl url) throws IOException {
        return client.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    public Response post(HttpUrl url, RequestBody body) throws IOException {
        return client.newCall(new Request.Builder().url(url).post(body).build()).execute();
    }

    /** A request that GETs the url and reads its answer as the given shape of elementType. */
    public <T> MastodonRequest<T> getRequest(HttpUrl url, Class<?> elementType, MastodonRequest.Shape shape) {
        return new MastodonRequest<>(() -> get(url), gson, elementType, shape);
    }

    /** A request that POSTs the body to the url and reads its answer as the given shape of elementType. */
    public <T> MastodonRequest<T> postRequest(HttpUrl url, RequestBody body, Class<?> elementType, MastodonRequest.Shape shape) {
        return new MastodonRequest<>(() -> post(url, body), gson, elementType, shape);
    }

    /** A request that PATCHes the body to the url and reads its answer as the given shape of elementType. */
    public <T> MastodonRequest<T> patchRequest(HttpUrl url, RequestBody body, Class<?> elementType, MastodonRequest.Shape shape) {
        return new MastodonRequest<>(() -> client.newCall(new Request.Builder().url(url).patch(body).build()).execute(), gson, elementType, shape);
    }

    public Response delete(HttpUrl url) throws IOException {
        return client.newCall(new Request.Builder().url(url).delete().build()).execute();
    }
}
