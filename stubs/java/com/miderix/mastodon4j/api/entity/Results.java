// Replacement of the Mastodon client library, written for this project from its callers (stubs/).
package com.miderix.mastodon4j.api.entity;

import java.util.List;

/** Search results; hashtags are left out (strings in v1, objects in v2, and unused). */
public class Results {
    private List<Account> accounts;
    private List<Status> statuses;

    public List<Account> getAccounts() { return accounts = Entities.list(accounts); }
    public List<Status> getStatuses() { return statuses = Entities.list(statuses); }
}
