// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.exception;

import okhttp3.Response;

/** Unchecked: several callers run execute() without a catch or a throws clause. */
public class Mastodon4jRequestException extends RuntimeException {
    private final transient Response response;

    public Mastodon4jRequestException(Response response) {
        super(("HTTP " + response.code() + " " + response.message()).trim());
        this.response = response;
    }

    public Mastodon4jRequestException(Exception e) {
        super(e);
        this.response = null;
    }

    /** The non-2xx response, or null when the request failed without one. */
    public Response getResponse() {
        return response;
    }

    public boolean isErrorResponse() {
        return response != null;
    }
}
