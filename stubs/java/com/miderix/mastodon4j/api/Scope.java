// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api;

public class Scope {
    public enum Name {
        ALL("read write follow");

        private final String value;

        Name(String value) {
            this.value = value;
        }
    }

    private final Name[] scopes;

    public Scope(Name... scopes) {
        this.scopes = scopes;
    }

    /** Space-separated scope list, e.g. "read write follow". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Name n : scopes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(n.value);
        }
        return sb.toString();
    }
}
