// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

public class Instance {
    private String uri;
    private String title;
    private String description;
    private String version;

    public String getUri() { return Entities.str(uri); }
    public String getTitle() { return Entities.str(title); }
    public String getDescription() { return Entities.str(description); }
    public String getVersion() { return Entities.str(version); }

    @Override
    public String toString() {
        return "Instance{uri=" + uri + ", title=" + title + ", version=" + version + "}";
    }
}
