// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.miderix.mastodon4j.api.Link;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class MastodonRequest<T> {
    public interface Action1<T> {
        void invoke(T arg);
    }

    /** Internal: performs the HTTP exchange. */
    public interface Call {
        Response open() throws IOException;
    }

    /** Internal: how the body maps to T (one entity, a List of them, or a Pageable of them). */
    public enum Shape { OBJECT, LIST, PAGEABLE }

    private final Call call;
    private final Gson gson;
    private final Class<?> elementType;
    private final Shape shape;
    private Action1<String> jsonAction;

    public MastodonRequest(Call call, Gson gson, Class<?> elementType, Shape shape) {
        this.call = call;
        this.gson = gson;
        this.elementType = elementType;
        this.shape = shape;
    }

    public MastodonRequest<T> doOnJson(Action1<String> action) {
        this.jsonAction = action;
        return this;
    }

    @SuppressWarnings("unchecked")
    public T execute() throws Mastodon4jRequestException {
        try (Response response = call.open()) {
            if (!response.isSuccessful()) {
                throw new Mastodon4jRequestException(response);
            }
            ResponseBody rb = response.body();
            String body = rb == null ? "" : rb.string();
            // The declared shape chooses the mapping, where mastodon4j maps a JSON object body to
            // one entity and treats any other body as an array.
            if (shape == Shape.OBJECT) {
                // A blank body gives null here, and an empty list or page below, where mastodon4j
                // fails it with Mastodon4jRequestException.
                if (body.trim().isEmpty()) return null;
                JsonElement json = JsonParser.parseString(body);
                if (jsonAction != null) jsonAction.invoke(body);
                return (T) gson.fromJson(json, elementType);
            }
            List<Object> list = new ArrayList<>();
            if (!body.trim().isEmpty()) {
                JsonArray array = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement e : array) {
                    if (jsonAction != null) jsonAction.invoke(e.toString());
                    list.add(gson.fromJson(e, elementType));
                }
            }
            if (shape == Shape.LIST) return (T) list;
            return (T) new Pageable<>(list, Link.parse(response.header("Link")));
        } catch (IOException | JsonParseException | IllegalStateException | IllegalArgumentException e) {
            throw new Mastodon4jRequestException(e);
        }
    }
}
