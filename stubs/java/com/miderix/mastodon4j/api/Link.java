// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The paging part of a "Link" response header. */
public class Link {
    private static final Pattern MAX_ID = Pattern.compile("[?&]max_id=([0-9]+)");
    private static final Pattern SINCE_ID = Pattern.compile("[?&](?:since_id|min_id)=([0-9]+)");

    final long maxId;
    final Long sinceId;

    private Link(long maxId, Long sinceId) {
        this.maxId = maxId;
        this.sinceId = sinceId;
    }

    /** Null when there is no header or no rel="next" page (nothing older to load). */
    public static Link parse(String header) {
        if (header == null) return null;
        Long max = null;
        Long since = null;
        for (String piece : header.split(",")) {
            if (piece.contains("rel=\"next\"")) {
                Matcher m = MAX_ID.matcher(piece);
                if (m.find()) max = Long.parseLong(m.group(1));
            } else if (piece.contains("rel=\"prev\"")) {
                Matcher m = SINCE_ID.matcher(piece);
                if (m.find()) since = Long.parseLong(m.group(1));
            }
        }
        return max == null ? null : new Link(max, since);
    }
}
