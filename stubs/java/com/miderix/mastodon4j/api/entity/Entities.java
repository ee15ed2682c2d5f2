// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import java.util.ArrayList;
import java.util.List;

/** Null-safe defaults: JSON null or a missing key reads as "" or an empty list. */
final class Entities {
    private Entities() {
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static <T> List<T> list(List<T> l) {
        return l == null ? new ArrayList<T>() : l;
    }
}
