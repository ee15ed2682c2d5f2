// Stand-in Mastodon server for tests and runs (stubs/server): in-memory state and rules.
// This is not the real Mastodon server; it imitates the parts of its API the app uses.
package mastodon.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** All server state. Every public method must be called while holding the Store's monitor. */
public final class Store {

    /** A local account. Tests get one from {@link StandInServer#createAccount}. */
    public static final class Account {
        public final long id;
        public final String username;
        /** Local accounts have acct == username, as on Mastodon. */
        public final String acct;
        /**
         * The password is held as given and compared with equals in login, unlike Mastodon, which
         * stores only a hash of it.
         */
        String password;
        String displayName;
        String note = "";
        /** Set by update_credentials; null serves the generated /avatars and /headers images. */
        Media avatar, header;
        final Instant createdAt = Instant.now();

        Account(long id, String username, String password) {
            this.id = id;
            this.username = username;
            this.acct = username;
            this.password = password;
            this.displayName = username;
        }

        @Override public String toString() { return "Account{" + id + ", @" + acct + "}"; }
    }

    static final class App {
        long id; String name, clientId, clientSecret, redirectUri, scopes, website;
    }

    static final class Token {
        String value; Account account; App app; String scope; Instant createdAt = Instant.now();
    }

    static final class Code {
        App app; Account account; String redirectUri; String scope;
    }

    static final class Media {
        long id; Account owner; byte[] bytes; String contentType; String ext; String type; String description;
    }

    static final class Status {
        long id; long mspId; Account account; String text = ""; Long inReplyToId; Long inReplyToAccountId;
        Status reblog; Instant createdAt = Instant.now(); String visibility = "public"; boolean sensitive;
        String spoiler = ""; List<Media> media = new ArrayList<>(); List<Account> mentions = new ArrayList<>();
        List<String> tags = new ArrayList<>(); App app;
    }

    /** A follow, block, mute or favourite: from -> to (account) or from -> status. */
    static final class Edge {
        final long id; final Account from; final Account to; final Status status; final Instant at = Instant.now();
        Edge(long id, Account from, Account to, Status status) { this.id = id; this.from = from; this.to = to; this.status = status; }
    }

    static final class Notif {
        long id; String type; Account recipient; Account actor; Status status; Instant at = Instant.now();
    }

    /** An error answered as a non-2xx status with {"error": message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /**
     * Accounts, apps, media, statuses, edges and notifications all draw from this one counter, so
     * ids start at 101 and grow by one per object of any kind, unlike Mastodon, which gives
     * statuses time-based ids.
     */
    private long seq = 100;
    private long mspSeq = 0;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> accountsByName = new HashMap<>();
    final Map<String, App> appsByClientId = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String> mspTokens = new HashMap<>();
    final TreeMap<Long, Status> statuses = new TreeMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final List<Edge> follows = new ArrayList<>();
    final List<Edge> blocks = new ArrayList<>();
    final List<Edge> mutes = new ArrayList<>();
    final List<Edge> favourites = new ArrayList<>();
    final List<Notif> notifications = new ArrayList<>();

    long nextId() { return ++seq; }

    static String randomToken() { return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime()); }

    // ---------------------------------------------------------------- accounts & auth

    public Account createAccount(String username, String password) {
        // An account needs only a valid name and a password here, unlike Mastodon, whose sign-up
        // also requires an email address.
        if (username == null || !username.matches("[A-Za-z0-9_]{1,30}")) throw new ApiError(422, "Validation failed: Username is invalid");
        String key = username.toLowerCase(Locale.ROOT);
        if (accountsByName.containsKey(key)) throw new ApiError(422, "Validation failed: Username has already been taken");
        Account a = new Account(nextId(), username, password);
        accounts.put(a.id, a);
        accountsByName.put(key, a);
        return a;
    }

    public Account accountByName(String username) {
        if (username == null) return null;
        String u = username.startsWith("@") ? username.substring(1) : username;
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(0, at);
        return accountsByName.get(u.toLowerCase(Locale.ROOT));
    }

    Account account(long id) {
        Account a = accounts.get(id);
        if (a == null) throw new ApiError(404, "Record not found");
        return a;
    }

    App registerApp(String name, String redirectUris, String scopes, String website) {
        if (name == null || name.isBlank()) throw new ApiError(422, "Validation failed: Application name can't be blank");
        if (redirectUris == null || redirectUris.isBlank()) throw new ApiError(422, "Validation failed: Redirect URI can't be blank");
        App app = new App();
        app.id = nextId();
        app.name = name;
        app.clientId = randomToken();
        app.clientSecret = randomToken();
        app.redirectUri = redirectUris.trim();
        app.scopes = scopes == null || scopes.isBlank() ? "read" : scopes.trim();
        app.website = website == null || website.isBlank() ? null : website;
        appsByClientId.put(app.clientId, app);
        return app;
    }

    App app(String clientId) {
        App app = clientId == null ? null : appsByClientId.get(clientId);
        if (app == null) throw new ApiError(401, "invalid_client");
        return app;
    }

    boolean redirectAllowed(App app, String redirectUri) {
        if (redirectUri == null) return true;
        for (String r : app.redirectUri.split("\\s+")) if (r.equals(redirectUri)) return true;
        return false;
    }

    /** Checks a login and answers the account, or null when the name or password is wrong. */
    Account login(String username, String password) {
        Account a = accountByName(username);
        return a != null && a.password != null && a.password.equals(password) ? a : null;
    }

    String issueCode(App app, Account account, String redirectUri, String scope) {
        Code c = new Code();
        c.app = app; c.account = account; c.redirectUri = redirectUri; c.scope = scope == null ? app.scopes : scope;
        String value = randomToken();
        codes.put(value, c);
        return value;
    }

    /** Exchanges a one-time code; the code is consumed even when the exchange fails on the secret. */
    Token exchangeCode(String clientId, String clientSecret, String redirectUri, String code) {
        App app = app(clientId);
        if (clientSecret != null && !clientSecret.equals(app.clientSecret)) throw new ApiError(401, "invalid_client");
        Code c = code == null ? null : codes.remove(code);
        if (c == null || c.app != app) throw new ApiError(400, "invalid_grant");
        if (redirectUri != null && c.redirectUri != null && !redirectUri.equals(c.redirectUri)) throw new ApiError(400, "invalid_grant");
        return issueToken(c.account, app, c.scope);
    }

    Token issueToken(Account account, App app, String scope) {
        Token t = new Token();
        t.value = randomToken(); t.account = account; t.app = app;
        t.scope = scope == null ? (app == null ? "read write follow" : app.scopes) : scope;
        tokens.put(t.value, t);
        return t;
    }

    Token token(String value) { return value == null ? null : tokens.get(value); }

    // ---------------------------------------------------------------- relations

    static Edge find(List<Edge> list, Account from, Account to) {
        for (Edge e : list) if (e.from == from && e.to == to) return e;
        return null;
    }

    boolean follows(Account a, Account b) { return a != null && find(follows, a, b) != null; }
    boolean blocks(Account a, Account b) { return a != null && find(blocks, a, b) != null; }
    boolean mutes(Account a, Account b) { return a != null && find(mutes, a, b) != null; }

    void follow(Account me, Account target) {
        if (me == target) throw new ApiError(403, "This action is not allowed");
        if (blocks(target, me) || blocks(me, target)) throw new ApiError(403, "This action is not allowed");
        if (follows(me, target)) return;
        follows.add(new Edge(nextId(), me, target, null));
        notify("follow", target, me, null);
    }

    void unfollow(Account me, Account target) { follows.remove(find(follows, me, target)); }

    void block(Account me, Account target) {
        if (me == target) throw new ApiError(403, "This action is not allowed");
        unfollow(me, target);
        unfollow(target, me);
        if (!blocks(me, target)) blocks.add(new Edge(nextId(), me, target, null));
    }

    void unblock(Account me, Account target) { blocks.remove(find(blocks, me, target)); }

    void mute(Account me, Account target) {
        if (me == target) throw new ApiError(403, "This action is not allowed");
        if (!mutes(me, target)) mutes.add(new Edge(nextId(), me, target, null));
    }

    void unmute(Account me, Account target) { mutes.remove(find(mutes, me, target)); }

    /** Accounts whose statuses the viewer should not see in lists. */
    boolean hidden(Account viewer, Account author) {
        return viewer != null && (blocks(viewer, author) || blocks(author, viewer) || mutes(viewer, author));
    }

    void notify(String type, Account recipient, Account actor, Status status) {
        if (recipient == actor || blocks(recipient, actor) || mutes(recipient, actor)) return;
        Notif n = new Notif();
        n.id = nextId(); n.type = type; n.recipient = recipient; n.actor = actor; n.status = status;
        notifications.add(n);
    }

    // ---------------------------------------------------------------- statuses

    static final Pattern MENTION = Pattern.compile("(?<![\\w=/])@([A-Za-z0-9_]+)(?:@([A-Za-z0-9_.\\-]+(?::\\d+)?))?");
    static final Pattern HASHTAG = Pattern.compile("(?<![\\w/&#])#([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
    static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]+");

    /** Resolves @name or @name@host to a local account (the host must be ours), or null. */
    Account mentioned(Matcher m, Set<String> ourHosts) {
        String host = m.group(2);
        if (host != null && !ourHosts.contains(host.toLowerCase(Locale.ROOT))) return null;
        return accountByName(m.group(1));
    }

    Status post(Account me, String text, Long inReplyToId, List<Long> mediaIds, boolean sensitive,
                String spoiler, String visibility, App app, Set<String> ourHosts) {
        text = text == null ? "" : text;
        if (text.isBlank() && (mediaIds == null || mediaIds.isEmpty())) throw new ApiError(422, "Validation failed: Text can't be blank");
        if (text.codePointCount(0, text.length()) > 500) throw new ApiError(422, "Validation failed: Text character limit of 500 exceeded");
        if (visibility == null || visibility.isEmpty()) visibility = "public";
        if (!List.of("public", "unlisted", "private", "direct").contains(visibility)) throw new ApiError(422, "Validation failed: Visibility is not included in the list");
        Status s = new Status();
        if (inReplyToId != null) {
            Status parent = statuses.get(inReplyToId);
            if (parent == null || parent.reblog != null || !visible(parent, me)) throw new ApiError(404, "Record not found");
            s.inReplyToId = parent.id;
            s.inReplyToAccountId = parent.account.id;
        }
        if (mediaIds != null) {
            if (mediaIds.size() > 4) throw new ApiError(422, "Validation failed: Media attachments is too long (maximum is 4)");
            for (Long id : mediaIds) {
                Media m = media.get(id);
                if (m == null || m.owner != me) throw new ApiError(422, "Validation failed: Media attachment " + id + " not found");
                s.media.add(m);
            }
        }
        s.id = nextId(); s.mspId = ++mspSeq; s.account = me; s.text = text; s.sensitive = sensitive || (spoiler != null && !spoiler.isEmpty());
        s.spoiler = spoiler == null ? "" : spoiler; s.visibility = visibility; s.app = app;
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            Account a = mentioned(m, ourHosts);
            if (a != null && !s.mentions.contains(a)) s.mentions.add(a);
        }
        Matcher t = HASHTAG.matcher(text);
        while (t.find()) {
            String tag = t.group(1).toLowerCase(Locale.ROOT);
            if (!s.tags.contains(tag)) s.tags.add(tag);
        }
        statuses.put(s.id, s);
        for (Account a : s.mentions) notify("mention", a, me, s);
        return s;
    }

    /** Whether the viewer (null = anonymous) may see the status at all. */
    boolean visible(Status s, Account viewer) {
        if (s.reblog != null && !visible(s.reblog, viewer)) return false;
        if (viewer != null && (blocks(s.account, viewer) || blocks(viewer, s.account))) return false;
        switch (s.visibility) {
            case "public": case "unlisted": return true;
            case "private": return viewer != null && (viewer == s.account || follows(viewer, s.account) || s.mentions.contains(viewer));
            default: return viewer != null && (viewer == s.account || s.mentions.contains(viewer));
        }
    }

    Status status(long id, Account viewer) {
        Status s = statuses.get(id);
        if (s == null || !visible(s, viewer)) throw new ApiError(404, "Record not found");
        return s;
    }

    void delete(Account me, long id) {
        Status s = statuses.get(id);
        if (s == null || s.account != me) throw new ApiError(404, "Record not found");
        statuses.remove(id);
        statuses.values().removeIf(x -> x.reblog == s);
        favourites.removeIf(e -> e.status == s);
        notifications.removeIf(n -> n.status == s || (n.status != null && n.status.reblog == s));
    }

    Status reblogOf(Account me, Status original) {
        for (Status x : statuses.values()) if (x.reblog == original && x.account == me) return x;
        return null;
    }

    Status reblog(Account me, Status target) {
        Status original = target.reblog != null ? target.reblog : target;
        // Private and direct statuses cannot be reblogged even by their own author here, while
        // Mastodon lets authors boost their own followers-only posts.
        if (!original.visibility.equals("public") && !original.visibility.equals("unlisted")) throw new ApiError(422, "Validation failed: Reblog is not allowed");
        if (reblogOf(me, original) != null) throw new ApiError(422, "Validation failed: Reblog of status already exists");
        Status w = new Status();
        w.id = nextId(); w.account = me; w.reblog = original; w.visibility = original.visibility;
        statuses.put(w.id, w);
        notify("reblog", original.account, me, original);
        return w;
    }

    Status unreblog(Account me, Status target) {
        Status original = target.reblog != null ? target.reblog : target;
        Status w = reblogOf(me, original);
        if (w != null) {
            statuses.remove(w.id);
            notifications.removeIf(n -> n.type.equals("reblog") && n.actor == me && n.status == original);
        }
        return original;
    }

    Status favourite(Account me, Status target) {
        Status original = target.reblog != null ? target.reblog : target;
        if (favouriteEdge(me, original) == null) {
            favourites.add(new Edge(nextId(), me, null, original));
            notify("favourite", original.account, me, original);
        }
        return original;
    }

    Status unfavourite(Account me, Status target) {
        Status original = target.reblog != null ? target.reblog : target;
        Edge e = favouriteEdge(me, original);
        if (e != null) {
            favourites.remove(e);
            notifications.removeIf(n -> n.type.equals("favourite") && n.actor == me && n.status == original);
        }
        return original;
    }

    Edge favouriteEdge(Account me, Status s) {
        if (me == null) return null;
        for (Edge e : favourites) if (e.from == me && e.status == s) return e;
        return null;
    }

    int favouritesCount(Status s) { return (int) favourites.stream().filter(e -> e.status == s).count(); }
    int reblogsCount(Status s) { return (int) statuses.values().stream().filter(x -> x.reblog == s).count(); }
    int repliesCount(Status s) { return (int) statuses.values().stream().filter(x -> x.inReplyToId != null && x.inReplyToId == s.id).count(); }
    int statusesCount(Account a) { return (int) statuses.values().stream().filter(x -> x.account == a).count(); }
    int followersCount(Account a) { return (int) follows.stream().filter(e -> e.to == a).count(); }
    int followingCount(Account a) { return (int) follows.stream().filter(e -> e.from == a).count(); }

    // ---------------------------------------------------------------- lists (newest first)

    List<Status> newestFirst() {
        return new ArrayList<>(statuses.descendingMap().values());
    }

    List<Status> home(Account me) {
        return newestFirst().stream().filter(s ->
                (s.account == me || follows(me, s.account))
                        && visible(s, me)
                        && (s.account == me || !hidden(me, s.account))
                        && (s.reblog == null || !hidden(me, s.reblog.account))
                        // like Mastodon, no reblog of a status that is itself in the feed
                        && (s.reblog == null || !(s.reblog.account == me || follows(me, s.reblog.account)))).collect(Collectors.toList());
    }

    List<Status> publicTimeline(Account viewer, boolean onlyMedia, String tag) {
        return newestFirst().stream().filter(s -> s.reblog == null && s.visibility.equals("public")
                && !hidden(viewer, s.account)
                && (!onlyMedia || !s.media.isEmpty())
                && (tag == null || s.tags.contains(tag.toLowerCase(Locale.ROOT)))).collect(Collectors.toList());
    }

    List<Status> accountStatuses(Account a, Account viewer, boolean onlyMedia, boolean excludeReplies, boolean excludeReblogs) {
        return newestFirst().stream().filter(s -> s.account == a && visible(s, viewer)
                && (!onlyMedia || !s.media.isEmpty())
                && (!excludeReplies || s.inReplyToId == null || s.inReplyToAccountId == a.id)
                && (!excludeReblogs || s.reblog == null)).collect(Collectors.toList());
    }

    List<Status> ancestors(Status s, Account viewer) {
        List<Status> out = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        Long id = s.inReplyToId;
        while (id != null && seen.add(id)) {
            Status p = statuses.get(id);
            if (p == null || !visible(p, viewer)) break;
            out.add(0, p);
            id = p.inReplyToId;
        }
        return out;
    }

    List<Status> descendants(Status s, Account viewer) {
        List<Status> out = new ArrayList<>();
        collectReplies(s.id, viewer, out, 0);
        return out;
    }

    private void collectReplies(long parentId, Account viewer, List<Status> out, int depth) {
        if (depth > 100) return;
        for (Status x : statuses.values()) { // ascending ids: depth-first, oldest reply first
            if (x.inReplyToId != null && x.inReplyToId == parentId && x.reblog == null && visible(x, viewer) && !hidden(viewer, x.account)) {
                out.add(x);
                collectReplies(x.id, viewer, out, depth + 1);
            }
        }
    }

    List<Notif> notifications(Account me) {
        List<Notif> out = notifications.stream().filter(n -> n.recipient == me && !hidden(me, n.actor)).collect(Collectors.toList());
        out.sort(Comparator.comparingLong((Notif n) -> n.id).reversed());
        return out;
    }

    static List<Edge> newestEdges(List<Edge> list, java.util.function.Predicate<Edge> p) {
        List<Edge> out = list.stream().filter(p).collect(Collectors.toList());
        out.sort(Comparator.comparingLong((Edge e) -> e.id).reversed());
        return out;
    }

    // ---------------------------------------------------------------- search

    static String plain(Status s) { return s.spoiler + "\n" + s.text; }

    /** Statuses whose text holds every whitespace-separated term of q, ignoring case; newest first. */
    List<Status> searchStatuses(String q, Account viewer, boolean publicOnly) {
        String[] terms = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return newestFirst().stream().filter(s -> {
            if (s.reblog != null || !visible(s, viewer) || hidden(viewer, s.account)) return false;
            if (publicOnly && !s.visibility.equals("public")) return false;
            String text = plain(s).toLowerCase(Locale.ROOT);
            for (String t : terms) if (!t.isEmpty() && !text.contains(t)) return false;
            return true;
        }).collect(Collectors.toList());
    }

    List<Account> searchAccounts(String q) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        if (needle.startsWith("@")) needle = needle.substring(1);
        int at = needle.indexOf('@');
        if (at >= 0) needle = needle.substring(0, at);
        if (needle.isEmpty()) return new ArrayList<>();
        final String n = needle;
        List<Account> out = new ArrayList<>();
        Account exact = accountsByName.get(n);
        if (exact != null) out.add(exact);
        for (Account a : accounts.values()) {
            if (a != exact && (a.username.toLowerCase(Locale.ROOT).contains(n) || a.displayName.toLowerCase(Locale.ROOT).contains(n))) out.add(a);
        }
        return out;
    }

    List<String> searchTags(String q) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        if (needle.startsWith("#")) needle = needle.substring(1);
        if (needle.isEmpty() || needle.contains(" ")) return new ArrayList<>();
        Set<String> out = new LinkedHashSet<>();
        if (needle.matches("[\\p{L}\\p{N}_]+")) {
            for (Status s : newestFirst()) if (s.tags.contains(needle)) { out.add(needle); break; }
        }
        for (Status s : newestFirst()) for (String t : s.tags) if (t.contains(needle)) out.add(t);
        return new ArrayList<>(out);
    }

    static final Pattern STATUS_PATH = Pattern.compile("^/(?:@([A-Za-z0-9_]+)|users/([A-Za-z0-9_]+)/statuses|web/statuses|statuses|web/@[A-Za-z0-9_]+)/(\\d+)/?$");
    static final Pattern ACCOUNT_PATH = Pattern.compile("^/(?:@|users/|web/@)([A-Za-z0-9_]+)/?$");
    static final Pattern ACCOUNT_ID_PATH = Pattern.compile("^/web/accounts/(\\d+)/?$");

    /** Resolves a status or profile URL on this server (any host name) to the item it shows. */
    Object resolveUrl(String q, Account viewer) {
        // Only URLs whose path matches a local status or profile pattern resolve, and the host
        // part is ignored; Mastodon's resolving search can also fetch posts and profiles from
        // other servers.
        if (!q.matches("(?i)^https?://[^/\\s]+/\\S*$")) return null;
        String path;
        try {
            path = java.net.URI.create(q).getPath();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (path == null) return null;
        Matcher m = STATUS_PATH.matcher(path);
        if (m.find()) {
            Status s = statuses.get(Long.parseLong(m.group(3)));
            if (s == null || s.reblog != null || !visible(s, viewer)) return null;
            String user = m.group(1) != null ? m.group(1) : m.group(2);
            if (user != null && !user.equalsIgnoreCase(s.account.username)) return null;
            return s;
        }
        m = ACCOUNT_PATH.matcher(path);
        if (m.find()) return accountByName(m.group(1));
        m = ACCOUNT_ID_PATH.matcher(path);
        if (m.find()) return accounts.get(Long.parseLong(m.group(1)));
        return null;
    }
}
