// Stand-in Mastodon server for tests and runs (stubs/server): routes, JSON shapes and paging.
// This is not the real Mastodon server; it imitates the parts of its API the app uses.
package mastodon.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mastodon.standin.StandInServer.Part;
import mastodon.standin.StandInServer.Req;
import mastodon.standin.StandInServer.Resp;
import mastodon.standin.Store.Account;
import mastodon.standin.Store.ApiError;
import mastodon.standin.Store.Edge;
import mastodon.standin.Store.Media;
import mastodon.standin.Store.Notif;
import mastodon.standin.Store.Status;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter MSP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final int MSP_PAGE = 50;

    private final Store store;
    private final StandInServer server;
    private final List<Route> routes = new ArrayList<>();

    private record Route(String method, Pattern path, Function<Req, Resp> handler) {}

    Api(Store store, StandInServer server) {
        this.store = store;
        this.server = server;
        register();
    }

    private void on(String method, String path, Function<Req, Resp> h) {
        routes.add(new Route(method, Pattern.compile("^" + path + "/?$"), h));
    }

    Resp handle(Req r) {
        boolean pathMatched = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathMatched = true;
            boolean head = r.method.equals("HEAD") && route.method.equals("GET");
            if (!route.method.equals(r.method) && !head) continue;
            r.m = m;
            return route.handler.apply(r);
        }
        return pathMatched ? error(405, "Method not allowed") : error(404, "Not found");
    }

    static Resp error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return Resp.json(code, GSON.toJson(o));
    }

    static Resp ok(JsonElement e) { return Resp.json(200, GSON.toJson(e)); }

    static void parseJsonBody(String text, Req r) {
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (RuntimeException ex) {
            throw new ApiError(400, "Malformed JSON body");
        }
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonArray()) {
                for (JsonElement x : v.getAsJsonArray()) r.add(en.getKey(), x.isJsonPrimitive() ? x.getAsString() : x.toString());
            } else if (!v.isJsonNull()) {
                r.add(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
    }

    /** Host names (with port) that count as this server in @user@host mentions. */
    static Set<String> ourHosts(StandInServer s, Req r) {
        Set<String> out = new LinkedHashSet<>();
        for (String h : new String[]{"127.0.0.1", "localhost", "10.0.2.2"}) out.add(h + ":" + s.port());
        if (r != null) out.add(r.host.toLowerCase(Locale.ROOT));
        return out;
    }

    // =================================================================== routes

    private void register() {
        // ---- OAuth
        on("POST", "/api/v1/apps", r -> {
            Store.App app = store.registerApp(r.p("client_name"), r.p("redirect_uris"), r.p("scopes"), r.p("website"));
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(app.id));
            o.addProperty("name", app.name);
            o.addProperty("website", app.website);
            o.addProperty("redirect_uri", app.redirectUri);
            o.addProperty("client_id", app.clientId);
            o.addProperty("client_secret", app.clientSecret);
            // This is always an empty string, where Mastodon answers with the server's Web Push
            // public key.
            o.addProperty("vapid_key", "");
            return ok(o);
        });
        on("GET", "/oauth/authorize", r -> {
            Store.App app = authorizeApp(r);
            if (app == null) return Resp.html(400, page("Unknown client", "<p>The client_id is not registered here.</p>"));
            return Resp.html(200, loginForm(r, app, null));
        });
        on("POST", "/oauth/authorize", r -> {
            Store.App app = authorizeApp(r);
            if (app == null) return Resp.html(400, page("Unknown client", "<p>The client_id is not registered here.</p>"));
            Account a = store.login(r.p("username") != null ? r.p("username") : r.p("email"), r.p("password"));
            if (a == null) return Resp.html(401, loginForm(r, app, "Invalid username or password."));
            String redirect = redirectUri(r, app);
            String code = store.issueCode(app, a, redirect, r.p("scope"));
            if (redirect.equals("urn:ietf:wg:oauth:2.0:oob")) {
                return Resp.html(200, page("Authorization code", "<p>Copy this code to the app:</p><pre id=\"code\">" + esc(code) + "</pre>"));
            }
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                    + (r.p("state") != null ? "&state=" + enc(r.p("state")) : "");
            Resp resp = Resp.html(302, page("Redirecting", "<p><a href=\"" + esc(location) + "\">Continue</a></p>"));
            resp.headers.put("Location", location);
            return resp;
        });
        on("POST", "/oauth/token", r -> {
            // Without grant_type, a request that carries a code is treated as authorization_code.
            // Mastodon rejects a token request that lacks grant_type.
            String grant = r.p("grant_type") == null ? (r.p("code") != null ? "authorization_code" : "") : r.p("grant_type");
            Store.Token t;
            try {
                switch (grant) {
                    case "authorization_code":
                        t = store.exchangeCode(r.p("client_id"), r.p("client_secret"), normalizeRedirect(r.p("redirect_uri")), r.p("code"));
                        break;
                    case "password": {
                        Store.App app = store.app(r.p("client_id"));
                        if (r.p("client_secret") != null && !r.p("client_secret").equals(app.clientSecret)) throw new ApiError(401, "invalid_client");
                        Account a = store.login(r.p("username"), r.p("password"));
                        if (a == null) throw new ApiError(400, "invalid_grant");
                        t = store.issueToken(a, app, r.p("scope"));
                        break;
                    }
                    // Only authorization_code and password are served. client_credentials, which
                    // Mastodon accepts for app-only tokens, ends here with 400
                    // unsupported_grant_type.
                    default:
                        throw new ApiError(400, "unsupported_grant_type");
                }
            } catch (ApiError e) {
                JsonObject o = new JsonObject();
                o.addProperty("error", e.getMessage());
                o.addProperty("error_description", e.getMessage().equals("invalid_client")
                        ? "Client authentication failed due to unknown client or wrong secret."
                        : "The provided authorization grant is invalid, expired, revoked or was issued to another client.");
                return Resp.json(e.code, GSON.toJson(o));
            }
            JsonObject o = new JsonObject();
            o.addProperty("access_token", t.value);
            o.addProperty("token_type", "Bearer");
            o.addProperty("scope", t.scope);
            o.addProperty("created_at", t.createdAt.getEpochSecond());
            return ok(o);
        });
        on("POST", "/oauth/revoke", r -> {
            store.tokens.remove(r.p("token"));
            return ok(new JsonObject());
        });

        // ---- accounts
        on("GET", "/api/v1/accounts/verify_credentials", r -> {
            Account me = r.me();
            JsonObject o = account(me, r);
            JsonObject source = new JsonObject();
            // The posting defaults are fixed (public, not sensitive, no profile fields) rather
            // than read from the account, unlike Mastodon's source block.
            source.addProperty("privacy", "public");
            source.addProperty("sensitive", false);
            source.addProperty("note", me.note);
            source.add("fields", new JsonArray());
            o.add("source", source);
            return ok(o);
        });
        on("PATCH", "/api/v1/accounts/update_credentials", r -> {
            Account me = r.me();
            if (r.p("display_name") != null) me.displayName = r.p("display_name");
            if (r.p("note") != null) me.note = r.p("note");
            if (r.files.containsKey("avatar")) me.avatar = media(me, r.files.get("avatar"));
            if (r.files.containsKey("header")) me.header = media(me, r.files.get("header"));
            return ok(account(me, r));
        });
        on("POST", "/api/v1/accounts", r -> { // sign-up: answers a token, as Mastodon does
            // Only a non-blank password is checked. Mastodon's sign-up also requires an email, the
            // agreement and a locale, and it needs an app token; none of these is enforced here,
            // and the app on the issued token is null without one.
            if (r.p("password") == null || r.p("password").isEmpty()) throw new ApiError(422, "Validation failed: Password can't be blank");
            Account a = store.createAccount(r.p("username"), r.p("password"));
            if (r.p("display_name") != null) a.displayName = r.p("display_name");
            Store.Token t = store.issueToken(a, r.token == null ? null : r.token.app, "read write follow");
            JsonObject o = new JsonObject();
            o.addProperty("access_token", t.value);
            o.addProperty("token_type", "Bearer");
            o.addProperty("scope", t.scope);
            o.addProperty("created_at", t.createdAt.getEpochSecond());
            return ok(o);
        });
        on("GET", "/api/v1/accounts/relationships", r -> {
            Account me = r.me();
            JsonArray arr = new JsonArray();
            for (String id : r.all("id")) {
                try {
                    Account other = store.accounts.get(Long.parseLong(id.trim()));
                    if (other != null) arr.add(relationship(me, other));
                } catch (NumberFormatException ignored) {
                    // skipped, as Mastodon does for unknown ids
                }
            }
            return ok(arr);
        });
        on("GET", "/api/v1/accounts/lookup", r -> {
            Account a = store.accountByName(r.p("acct"));
            if (a == null) throw new ApiError(404, "Record not found");
            return ok(account(a, r));
        });
        on("GET", "/api/v1/accounts/search", r -> {
            JsonArray arr = new JsonArray();
            List<Account> found = store.searchAccounts(r.p("q") == null ? "" : r.p("q"));
            for (Account a : found.subList(0, Math.min(limit(r, 40), found.size()))) arr.add(account(a, r));
            return ok(arr);
        });
        on("GET", "/api/v1/accounts/(\\d+)", r -> ok(account(store.account(r.id(1)), r)));
        on("GET", "/api/v1/accounts/(\\d+)/statuses", r -> {
            Account a = store.account(r.id(1));
            // Pins are not kept, so pinned=true always gives an empty list, where Mastodon returns
            // the account's pinned statuses.
            if (r.flag("pinned")) return ok(new JsonArray());
            List<Status> list = store.accountStatuses(a, r.viewer(), r.flag("only_media"), r.flag("exclude_replies"), r.flag("exclude_reblogs"));
            String tagged = r.p("tagged");
            if (tagged != null) list.removeIf(s -> !s.tags.contains(tagged.toLowerCase(Locale.ROOT)));
            return page(r, list, s -> s.id, s -> status(s, r));
        });
        on("GET", "/api/v1/accounts/(\\d+)/following", r -> {
            Account a = store.account(r.id(1));
            return page(r, Store.newestEdges(store.follows, e -> e.from == a), e -> e.id, e -> account(e.to, r));
        });
        on("GET", "/api/v1/accounts/(\\d+)/followers", r -> {
            Account a = store.account(r.id(1));
            return page(r, Store.newestEdges(store.follows, e -> e.to == a), e -> e.id, e -> account(e.from, r));
        });
        relationAction("follow", (me, t) -> store.follow(me, t));
        relationAction("unfollow", (me, t) -> store.unfollow(me, t));
        relationAction("block", (me, t) -> store.block(me, t));
        relationAction("unblock", (me, t) -> store.unblock(me, t));
        relationAction("mute", (me, t) -> store.mute(me, t));
        relationAction("unmute", (me, t) -> store.unmute(me, t));
        on("GET", "/api/v1/blocks", r -> {
            Account me = r.me();
            return page(r, Store.newestEdges(store.blocks, e -> e.from == me), e -> e.id, e -> account(e.to, r));
        });
        on("GET", "/api/v1/mutes", r -> {
            Account me = r.me();
            return page(r, Store.newestEdges(store.mutes, e -> e.from == me), e -> e.id, e -> account(e.to, r));
        });

        // ---- statuses
        on("POST", "/api/v1/statuses", r -> {
            Account me = r.me();
            List<Long> mediaIds = new ArrayList<>();
            for (String id : r.all("media_ids")) {
                try {
                    mediaIds.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiError(422, "Validation failed: media id " + id + " is invalid");
                }
            }
            Status s = store.post(me, r.p("status"), r.longParam("in_reply_to_id"), mediaIds, r.flag("sensitive"),
                    r.p("spoiler_text"), r.p("visibility"), r.token.app, ourHosts(server, r));
            return ok(status(s, r));
        });
        on("GET", "/api/v1/statuses/(\\d+)", r -> ok(status(store.status(r.id(1), r.viewer()), r)));
        on("DELETE", "/api/v1/statuses/(\\d+)", r -> {
            Account me = r.me();
            Status s = store.statuses.get(r.id(1));
            if (s == null || s.account != me) throw new ApiError(404, "Record not found");
            JsonObject o = status(s, r);
            o.addProperty("text", s.text);
            store.delete(me, s.id);
            return ok(o);
        });
        on("GET", "/api/v1/statuses/(\\d+)/context", r -> {
            Status s = store.status(r.id(1), r.viewer());
            Status base = s.reblog != null ? s.reblog : s;
            JsonObject o = new JsonObject();
            JsonArray anc = new JsonArray();
            for (Status x : store.ancestors(base, r.viewer())) anc.add(status(x, r));
            JsonArray desc = new JsonArray();
            for (Status x : store.descendants(base, r.viewer())) desc.add(status(x, r));
            o.add("ancestors", anc);
            o.add("descendants", desc);
            return ok(o);
        });
        on("GET", "/api/v1/statuses/(\\d+)/favourited_by", r -> {
            Status s = original(store.status(r.id(1), r.viewer()));
            return page(r, Store.newestEdges(store.favourites, e -> e.status == s), e -> e.id, e -> account(e.from, r));
        });
        on("GET", "/api/v1/statuses/(\\d+)/reblogged_by", r -> {
            Status s = original(store.status(r.id(1), r.viewer()));
            List<Status> wrappers = new ArrayList<>();
            for (Status x : store.newestFirst()) if (x.reblog == s) wrappers.add(x);
            return page(r, wrappers, x -> x.id, x -> account(x.account, r));
        });
        on("POST", "/api/v1/statuses/(\\d+)/favourite", r -> {
            Account me = r.me();
            return ok(status(store.favourite(me, store.status(r.id(1), me)), r));
        });
        on("POST", "/api/v1/statuses/(\\d+)/unfavourite", r -> {
            Account me = r.me();
            return ok(status(store.unfavourite(me, store.status(r.id(1), me)), r));
        });
        on("POST", "/api/v1/statuses/(\\d+)/reblog", r -> {
            Account me = r.me();
            return ok(status(store.reblog(me, store.status(r.id(1), me)), r));
        });
        on("POST", "/api/v1/statuses/(\\d+)/unreblog", r -> {
            Account me = r.me();
            return ok(status(store.unreblog(me, store.status(r.id(1), me)), r));
        });

        // ---- timelines
        on("GET", "/api/v1/timelines/home", r -> {
            Account me = r.me();
            return page(r, store.home(me), s -> s.id, s -> status(s, r));
        });
        on("GET", "/api/v1/timelines/public", r ->
                page(r, store.publicTimeline(r.viewer(), r.flag("only_media"), null), s -> s.id, s -> status(s, r)));
        on("GET", "/api/v1/timelines/tag/([^/]+)", r -> {
            String tag = StandInServer.decode(r.m.group(1));
            if (tag.startsWith("#")) tag = tag.substring(1);
            return page(r, store.publicTimeline(r.viewer(), r.flag("only_media"), tag), s -> s.id, s -> status(s, r));
        });
        on("GET", "/api/v1/favourites", r -> {
            Account me = r.me();
            List<Edge> favs = Store.newestEdges(store.favourites, e -> e.from == me && store.visible(e.status, me));
            return page(r, favs, e -> e.id, e -> status(e.status, r));
        });

        // ---- notifications
        on("GET", "/api/v1/notifications", r -> {
            Account me = r.me();
            List<Notif> list = store.notifications(me);
            List<String> exclude = r.all("exclude_types");
            List<String> only = r.all("types");
            list.removeIf(n -> exclude.contains(n.type) || (!only.isEmpty() && !only.contains(n.type)));
            return page(r, list, n -> n.id, n -> notification(n, r));
        });
        on("GET", "/api/v1/notifications/(\\d+)", r -> {
            Account me = r.me();
            long id = r.id(1);
            for (Notif n : store.notifications(me)) if (n.id == id) return ok(notification(n, r));
            throw new ApiError(404, "Record not found");
        });
        on("POST", "/api/v1/notifications/clear", r -> {
            Account me = r.me();
            store.notifications.removeIf(n -> n.recipient == me);
            return ok(new JsonObject());
        });
        on("POST", "/api/v1/notifications/(\\d+)/dismiss", r -> {
            Account me = r.me();
            long id = r.id(1);
            store.notifications.removeIf(n -> n.recipient == me && n.id == id);
            return ok(new JsonObject());
        });

        // ---- media
        Function<Req, Resp> upload = r -> {
            Media m = media(r.me(), r.files.get("file"));
            m.description = r.p("description");
            return ok(attachment(m, r));
        };
        // The upload is stored at once and always answers 200, whereas Mastodon's v2 endpoint
        // answers 202 while a video is still being processed.
        on("POST", "/api/v1/media", upload);
        on("POST", "/api/v2/media", upload);
        // The _small preview serves the stored bytes unchanged, where Mastodon serves a separately
        // resized image. The extension in the path must equal the stored one, or the answer is
        // 404.
        on("GET", "/media/(\\d+)(_small)?\\.([A-Za-z0-9]+)", r -> {
            Media m = store.media.get(r.id(1));
            if (m == null || !m.ext.equals(r.m.group(3))) throw new ApiError(404, "Not found");
            Resp resp = Resp.of(200, m.contentType, m.bytes);
            resp.headers.put("Cache-Control", "public, max-age=3600");
            return resp;
        });
        // An account with no uploaded avatar or header gets a generated solid-colour PNG whose
        // colour derives from the account id. Mastodon serves a fixed default image instead.
        on("GET", "/avatars/(\\d+)\\.png", r -> image(r, 48, 48, 0));
        on("GET", "/headers/(\\d+)\\.png", r -> image(r, 120, 40, 0x404040));
        on("GET", "/thumbnail\\.png", r -> Resp.of(200, "image/png", StandInServer.png(64, 36, 0x2b90d9)));

        // ---- instance, search
        on("GET", "/api/v1/instance", r -> ok(instance(r)));
        // No custom emojis exist here, so the list is always empty.
        on("GET", "/api/v1/custom_emojis", r -> ok(new JsonArray()));
        on("GET", "/api/v1/search", r -> ok(search(r, false)));
        on("GET", "/api/v2/search", r -> ok(search(r, true)));

        // ---- HTML pages the URLs point at (so a status or profile URL opens something)
        on("GET", "/@([A-Za-z0-9_]+)", r -> {
            Account a = store.accountByName(r.m.group(1));
            if (a == null) throw new ApiError(404, "Not found");
            return Resp.html(200, page("@" + a.acct, "<p>" + esc(a.displayName) + " (@" + esc(a.acct) + ")</p>"));
        });
        on("GET", "/@([A-Za-z0-9_]+)/(\\d+)", r -> {
            Status s = store.status(r.id(2), r.viewer());
            return Resp.html(200, page("@" + s.account.acct, html(s.text, r)));
        });

        // ---- cross-instance toot search service used by the app's SearchTask
        Function<Req, Resp> utoken = r -> {
            String key = r.p("apikey");
            if (key == null || key.isBlank()) return error(401, "apikey is required");
            String token = Store.randomToken();
            store.mspTokens.put(token, key);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            JsonObject o = new JsonObject();
            o.add("result", result);
            return ok(o);
        };
        on("GET", "/api/v1\\.0\\.1/utoken", utoken);
        on("POST", "/api/v1\\.0\\.1/utoken", utoken);
        Function<Req, Resp> cross = r -> {
            String key = r.p("apikey");
            if (key == null || key.isBlank()) return error(401, "apikey is required");
            String ut = r.p("utoken");
            if (ut == null || !store.mspTokens.containsKey(ut)) return error(401, "invalid utoken");
            String q = r.p("q");
            if (q == null || q.isBlank()) return error(400, "q is required");
            Long max = r.longParam("max");
            int size = MSP_PAGE;
            if (r.p("limit") != null) size = (int) Math.max(1, Math.min(100, r.longParam("limit")));
            JsonArray arr = new JsonArray();
            for (Status s : store.searchStatuses(q, null, true)) {
                if (max != null && s.mspId >= max) continue;
                if (arr.size() >= size) break;
                arr.add(mspStatus(s, r));
            }
            return ok(arr);
        };
        on("POST", "/api/v1\\.0\\.1/cross", cross);
        on("GET", "/api/v1\\.0\\.1/cross", cross);
    }

    private interface RelationOp { void apply(Account me, Account target); }

    private void relationAction(String name, RelationOp op) {
        on("POST", "/api/v1/accounts/(\\d+)/" + name, r -> {
            Account me = r.me();
            Account target = store.account(r.id(1));
            op.apply(me, target);
            return ok(relationship(me, target));
        });
    }

    /** A stored upload (a toot's media, an avatar or a header), served under /media/. */
    private Media media(Account owner, Part file) {
        if (file == null || file.data == null || file.data.length == 0) throw new ApiError(422, "Validation failed: File can't be blank");
        Media m = new Media();
        m.id = store.nextId();
        m.owner = owner;
        m.bytes = file.data;
        m.contentType = sniff(file.contentType, file.data);
        m.ext = ext(m.contentType);
        m.type = m.contentType.startsWith("image/") ? "image" : m.contentType.startsWith("video/") ? "video" : "unknown";
        store.media.put(m.id, m);
        return m;
    }

    /** Where /media/ serves a stored upload. */
    private static String mediaUrl(Media m, Req r) { return r.base + "/media/" + m.id + "." + m.ext; }

    private static Status original(Status s) { return s.reblog != null ? s.reblog : s; }

    private Resp image(Req r, int w, int h, int mix) {
        long id = r.id(1);
        if (!store.accounts.containsKey(id)) throw new ApiError(404, "Not found");
        int rgb = (int) ((id * 0x9E3779B1L) & 0xffffff) ^ mix;
        Resp resp = Resp.of(200, "image/png", StandInServer.png(w, h, rgb));
        resp.headers.put("Cache-Control", "public, max-age=3600");
        return resp;
    }

    // =================================================================== paging

    static int limit(Req r, int def) {
        Long l = r.longParam("limit");
        if (l == null || l <= 0) return def;
        return (int) Math.min(l, 40);
    }

    /** Pages a newest-first list by key with max_id / since_id / min_id / limit; Link when more exist. */
    private <T> Resp page(Req r, List<T> newestFirst, ToLongFunction<T> key, Function<T, JsonElement> render) {
        Long maxId = r.longParam("max_id"), sinceId = r.longParam("since_id"), minId = r.longParam("min_id");
        int limit = limit(r, 20);
        List<T> candidates = new ArrayList<>();
        for (T t : newestFirst) {
            long k = key.applyAsLong(t);
            if (maxId != null && k >= maxId) continue;
            if (sinceId != null && k <= sinceId) continue;
            if (minId != null && k <= minId) continue;
            candidates.add(t);
        }
        List<T> pageItems;
        if (minId != null && sinceId == null) { // the items just after min_id, still newest first
            pageItems = candidates.subList(Math.max(0, candidates.size() - limit), candidates.size());
        } else {
            pageItems = candidates.subList(0, Math.min(limit, candidates.size()));
        }
        boolean more = !pageItems.isEmpty() && olderExists(newestFirst, key, pageItems);
        JsonArray arr = new JsonArray();
        for (T t : pageItems) arr.add(render.apply(t));
        Resp resp = ok(arr);
        // Both links are sent only while older items exist beyond this page, so the oldest page
        // has no prev link either. Mastodon still sends prev for any non-empty page.
        if (!pageItems.isEmpty() && more) {
            String extra = extraQuery(r);
            long last = key.applyAsLong(pageItems.get(pageItems.size() - 1));
            long first = key.applyAsLong(pageItems.get(0));
            String url = r.base + r.path;
            resp.headers.put("Link", "<" + url + "?max_id=" + last + extra + ">; rel=\"next\", <" + url + "?since_id=" + first + extra + ">; rel=\"prev\"");
        }
        return resp;
    }

    private static <T> boolean olderExists(List<T> all, ToLongFunction<T> key, List<T> page) {
        long last = key.applyAsLong(page.get(page.size() - 1));
        for (T t : all) if (key.applyAsLong(t) < last) return true;
        return false;
    }

    private static String extraQuery(Req r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            String k = e.getKey();
            if (k.equals("max_id") || k.equals("since_id") || k.equals("min_id")) continue;
            for (String v : e.getValue()) sb.append('&').append(enc(k)).append('=').append(enc(v));
        }
        return sb.toString();
    }

    // =================================================================== JSON shapes

    static String date(Instant t) { return DATE.format(t); }

    JsonObject account(Account a, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("username", a.username);
        o.addProperty("acct", a.acct);
        o.addProperty("display_name", a.displayName);
        // These account flags are fixed: never locked, bot or group, and always discoverable.
        o.addProperty("locked", false);
        o.addProperty("bot", false);
        o.addProperty("discoverable", true);
        o.addProperty("group", false);
        o.addProperty("created_at", date(a.createdAt));
        // The note is escaped into a single paragraph, without the link, mention, hashtag and
        // line-break handling that html() gives statuses.
        o.addProperty("note", a.note.isEmpty() ? "" : "<p>" + esc(a.note) + "</p>");
        o.addProperty("url", r.base + "/@" + a.username);
        String avatar = a.avatar == null ? r.base + "/avatars/" + a.id + ".png" : mediaUrl(a.avatar, r);
        String header = a.header == null ? r.base + "/headers/" + a.id + ".png" : mediaUrl(a.header, r);
        o.addProperty("avatar", avatar);
        o.addProperty("avatar_static", avatar);
        o.addProperty("header", header);
        o.addProperty("header_static", header);
        o.addProperty("followers_count", store.followersCount(a));
        o.addProperty("following_count", store.followingCount(a));
        o.addProperty("statuses_count", store.statusesCount(a));
        // last_status_at is always null, and emojis and fields are always empty.
        o.add("last_status_at", JsonNull.INSTANCE);
        o.add("emojis", new JsonArray());
        o.add("fields", new JsonArray());
        return o;
    }

    JsonObject relationship(Account me, Account other) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(other.id));
        o.addProperty("following", store.follows(me, other));
        // showing_reblogs simply mirrors following, notifying is never true, and
        // muting_notifications mirrors muting.
        o.addProperty("showing_reblogs", store.follows(me, other));
        o.addProperty("notifying", false);
        o.addProperty("followed_by", store.follows(other, me));
        o.addProperty("blocking", store.blocks(me, other));
        o.addProperty("blocked_by", store.blocks(other, me));
        o.addProperty("muting", store.mutes(me, other));
        o.addProperty("muting_notifications", store.mutes(me, other));
        o.addProperty("requested", false);
        o.addProperty("domain_blocking", false);
        o.addProperty("endorsed", false);
        o.addProperty("note", "");
        return o;
    }

    static String statusUrl(Status s, Req r) { return r.base + "/@" + s.account.username + "/" + s.id; }

    static String statusUri(Status s, Req r) { return r.base + "/users/" + s.account.username + "/statuses/" + s.id; }

    JsonObject status(Status s, Req r) {
        Account viewer = r.viewer();
        Status orig = original(s);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("created_at", date(s.createdAt));
        o.addProperty("in_reply_to_id", s.inReplyToId == null ? null : String.valueOf(s.inReplyToId));
        o.addProperty("in_reply_to_account_id", s.inReplyToAccountId == null ? null : String.valueOf(s.inReplyToAccountId));
        o.addProperty("sensitive", s.sensitive);
        o.addProperty("spoiler_text", s.spoiler);
        o.addProperty("visibility", s.visibility);
        // Originals always report the language en, and reblog wrappers report null.
        o.addProperty("language", s.reblog == null ? "en" : null);
        o.addProperty("uri", s.reblog == null ? statusUri(s, r) : statusUri(s, r) + "/activity");
        o.addProperty("url", s.reblog == null ? statusUrl(s, r) : statusUrl(orig, r));
        o.addProperty("replies_count", s.reblog == null ? store.repliesCount(s) : 0);
        o.addProperty("reblogs_count", s.reblog == null ? store.reblogsCount(s) : 0);
        o.addProperty("favourites_count", s.reblog == null ? store.favouritesCount(s) : 0);
        o.addProperty("favourited", store.favouriteEdge(viewer, orig) != null);
        o.addProperty("reblogged", viewer != null && store.reblogOf(viewer, orig) != null);
        // muted, bookmarked and pinned are always false.
        o.addProperty("muted", false);
        o.addProperty("bookmarked", false);
        o.addProperty("pinned", false);
        o.addProperty("content", s.reblog == null ? html(s.text, r) : "");
        o.add("reblog", s.reblog == null ? JsonNull.INSTANCE : status(s.reblog, r));
        if (s.app == null || s.reblog != null) {
            o.add("application", s.reblog != null ? JsonNull.INSTANCE : webApplication());
        } else {
            JsonObject app = new JsonObject();
            app.addProperty("name", s.app.name);
            app.addProperty("website", s.app.website);
            o.add("application", app);
        }
        o.add("account", account(s.account, r));
        JsonArray media = new JsonArray();
        for (Media m : s.media) media.add(attachment(m, r));
        o.add("media_attachments", media);
        JsonArray mentions = new JsonArray();
        for (Account a : s.mentions) {
            JsonObject m = new JsonObject();
            m.addProperty("id", String.valueOf(a.id));
            m.addProperty("username", a.username);
            m.addProperty("url", r.base + "/@" + a.username);
            m.addProperty("acct", a.acct);
            mentions.add(m);
        }
        o.add("mentions", mentions);
        JsonArray tags = new JsonArray();
        for (String t : s.tags) tags.add(tag(t, r, false));
        o.add("tags", tags);
        o.add("emojis", new JsonArray());
        // Link cards and polls are never produced.
        o.add("card", JsonNull.INSTANCE);
        o.add("poll", JsonNull.INSTANCE);
        return o;
    }

    private static JsonObject webApplication() {
        JsonObject app = new JsonObject();
        app.addProperty("name", "Web");
        app.add("website", JsonNull.INSTANCE);
        return app;
    }

    static JsonObject tag(String name, Req r, boolean history) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("url", r.base + "/tags/" + enc(name));
        if (history) o.add("history", new JsonArray());
        return o;
    }

    JsonObject attachment(Media m, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("type", m.type);
        o.addProperty("url", mediaUrl(m, r));
        o.addProperty("preview_url", r.base + "/media/" + m.id + "_small." + m.ext);
        o.addProperty("remote_url", "");
        o.addProperty("text_url", "");
        // meta stays empty, where Mastodon fills in the sizes and, for video, the duration.
        o.add("meta", new JsonObject());
        o.addProperty("description", m.description);
        o.add("blurhash", JsonNull.INSTANCE);
        return o;
    }

    JsonObject notification(Notif n, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(n.id));
        o.addProperty("type", n.type);
        o.addProperty("created_at", date(n.at));
        o.add("account", account(n.actor, r));
        o.add("status", n.status == null ? JsonNull.INSTANCE : status(n.status, r));
        return o;
    }

    JsonObject instance(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", r.host);
        o.addProperty("title", "Stand-in Mastodon");
        o.addProperty("short_description", "In-memory stand-in server for tests and runs.");
        o.addProperty("description", "An in-memory stand-in for a Mastodon server, used by the app's tests and runs.");
        o.addProperty("email", "admin@standin.invalid");
        o.addProperty("version", "3.0.0-standin");
        JsonObject urls = new JsonObject();
        urls.addProperty("streaming_api", "ws://" + r.host);
        o.add("urls", urls);
        JsonObject stats = new JsonObject();
        stats.addProperty("user_count", store.accounts.size());
        stats.addProperty("status_count", (int) store.statuses.values().stream().filter(s -> s.reblog == null).count());
        stats.addProperty("domain_count", 1);
        o.add("stats", stats);
        o.addProperty("thumbnail", r.base + "/thumbnail.png");
        JsonArray langs = new JsonArray();
        langs.add("ja");
        langs.add("en");
        o.add("languages", langs);
        o.addProperty("registrations", true);
        o.addProperty("approval_required", false);
        o.add("contact_account", JsonNull.INSTANCE);
        return o;
    }

    /** v1: hashtags are strings; v2: hashtags are {name,url,history}. A status/profile URL resolves first. */
    JsonObject search(Req r, boolean v2) {
        String q = r.p("q") == null ? "" : r.p("q").trim();
        String type = r.p("type");
        int limit = limit(r, 20);
        Long offsetParam = r.longParam("offset");
        int offset = offsetParam == null ? 0 : (int) Math.max(0, offsetParam);
        Account viewer = r.viewer();
        List<Account> accounts = new ArrayList<>();
        List<Status> statuses = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        if (!q.isEmpty()) {
            Object resolved = store.resolveUrl(q, viewer);
            if (resolved instanceof Account) accounts.add((Account) resolved);
            if (resolved instanceof Status) statuses.add((Status) resolved);
            if (resolved == null) {
                for (Account a : store.searchAccounts(q)) if (!accounts.contains(a)) accounts.add(a);
                tags.addAll(store.searchTags(q));
            }
            for (Status s : store.searchStatuses(q, viewer, false)) if (!statuses.contains(s)) statuses.add(s);
        }
        JsonObject o = new JsonObject();
        JsonArray aa = new JsonArray();
        if (type == null || type.equals("accounts")) for (Account a : slice(accounts, offset, limit)) aa.add(account(a, r));
        JsonArray ss = new JsonArray();
        if (type == null || type.equals("statuses")) for (Status s : slice(statuses, offset, limit)) ss.add(status(s, r));
        JsonArray hh = new JsonArray();
        if (type == null || type.equals("hashtags")) {
            for (String t : slice(tags, offset, limit)) {
                if (v2) hh.add(tag(t, r, true));
                else hh.add(t);
            }
        }
        o.add("accounts", aa);
        o.add("statuses", ss);
        o.add("hashtags", hh);
        return o;
    }

    private static <T> List<T> slice(List<T> list, int offset, int limit) {
        if (offset >= list.size()) return new ArrayList<>();
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    /** One element of the cross-search answer, in the shape the app's MspStatus/MspAccount read. */
    JsonObject mspStatus(Status s, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("msp_id", s.mspId);
        o.addProperty("id", s.id);
        o.addProperty("created_at", MSP_DATE.format(s.createdAt));
        o.addProperty("sensitive", s.sensitive ? 1 : 0);
        o.addProperty("spoiler_text", s.spoiler);
        o.addProperty("spoiler_text_plain", s.spoiler);
        o.addProperty("content", html(s.text, r));
        o.addProperty("content_plain", s.text);
        o.addProperty("url", statusUrl(s, r));
        JsonArray media = new JsonArray();
        for (Media m : s.media) media.add(mediaUrl(m, r));
        o.add("media_attachments", media);
        JsonObject a = new JsonObject();
        a.addProperty("id", s.account.id);
        a.addProperty("username", s.account.username);
        a.addProperty("acct", s.account.acct);
        a.addProperty("display_name", s.account.displayName);
        a.addProperty("avatar", r.base + "/avatars/" + s.account.id + ".png");
        a.addProperty("url", r.base + "/@" + s.account.username);
        o.add("account", a);
        return o;
    }

    // =================================================================== text, HTML

    private static final Pattern TOKENS = Pattern.compile("(" + Store.URL.pattern() + ")|" + Store.MENTION.pattern() + "|" + Store.HASHTAG.pattern());

    /** Plain status text to Mastodon-like HTML: paragraphs, line breaks, links, mentions, hashtags. */
    String html(String text, Req r) {
        if (text == null || text.isEmpty()) return "";
        Set<String> hosts = ourHosts(server, r);
        StringBuilder out = new StringBuilder();
        for (String para : text.split("\\r?\\n(\\s*\\r?\\n)+")) {
            StringBuilder sb = new StringBuilder();
            Matcher m = TOKENS.matcher(para);
            int last = 0;
            while (m.find()) {
                sb.append(esc(para.substring(last, m.start())));
                String rep = null;
                if (m.group(1) == null && m.group(2) != null) {
                    Matcher one = Store.MENTION.matcher(m.group());
                    Account a = one.matches() ? store.mentioned(one, hosts) : null;
                    if (a != null) {
                        rep = "<span class=\"h-card\"><a href=\"" + esc(r.base + "/@" + a.username)
                                + "\" class=\"u-url mention\">@<span>" + esc(a.username) + "</span></a></span>";
                    }
                } else if (m.group(4) != null) {
                    rep = "<a href=\"" + esc(r.base + "/tags/" + enc(m.group(4).toLowerCase(Locale.ROOT)))
                            + "\" class=\"mention hashtag\" rel=\"tag\">#<span>" + esc(m.group(4)) + "</span></a>";
                } else if (m.group(1) != null) {
                    rep = "<a href=\"" + esc(m.group(1)) + "\" rel=\"nofollow noopener noreferrer\" target=\"_blank\">" + esc(m.group(1)) + "</a>";
                }
                sb.append(rep != null ? rep : esc(m.group()));
                last = m.end();
            }
            sb.append(esc(para.substring(last)));
            out.append("<p>").append(sb.toString().replaceAll("\\r?\\n", "<br />")).append("</p>");
        }
        return out.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static String sniff(String declared, byte[] d) {
        String ct = declared == null ? "" : declared.toLowerCase(Locale.ROOT).split(";")[0].trim();
        if (!ct.isEmpty() && !ct.equals("application/octet-stream")) return ct;
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 11 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return "video/mp4";
        return "application/octet-stream";
    }

    static String ext(String contentType) {
        switch (contentType) {
            case "image/jpeg": case "image/jpg": return "jpg";
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "image/webp": return "webp";
            case "video/mp4": return "mp4";
            case "video/webm": return "webm";
            default: return "bin";
        }
    }

    // =================================================================== OAuth pages

    /** The app registered for client_id, or null; also rejects a redirect_uri it did not register. */
    private Store.App authorizeApp(Req r) {
        Store.App app = r.p("client_id") == null ? null : store.appsByClientId.get(r.p("client_id"));
        if (app == null) return null;
        String redirect = redirectUri(r, app);
        if (!store.redirectAllowed(app, redirect)) throw new ApiError(400, "The redirect uri included is not valid.");
        return app;
    }

    /** redirect_uri as sent, decoded again when a client encoded it twice; the app's own when absent. */
    private static String redirectUri(Req r, Store.App app) {
        String v = normalizeRedirect(r.p("redirect_uri"));
        return v == null ? app.redirectUri.split("\\s+")[0] : v;
    }

    static String normalizeRedirect(String v) {
        if (v == null || v.isBlank()) return null;
        for (int i = 0; i < 3 && v.matches("(?i)^[a-z][a-z0-9+.\\-]*%3A.*"); i++) v = StandInServer.decode(v);
        return v.trim();
    }

    private String loginForm(Req r, Store.App app, String errorText) {
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[]{"client_id", "response_type", "scope", "state"}) {
            if (r.p(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.p(k))).append("\">");
        }
        hidden.append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(esc(redirectUri(r, app))).append("\">");
        String body = (errorText == null ? "" : "<p class=\"error\" style=\"color:#c00\">" + esc(errorText) + "</p>")
                + "<p><b>" + esc(app.name) + "</b> asks for access (" + esc(r.p("scope") == null ? app.scopes : r.p("scope")) + ").</p>"
                + "<form method=\"post\" action=\"/oauth/authorize\">" + hidden
                + "<p><label>Username <input type=\"text\" name=\"username\" autocomplete=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\" autocomplete=\"current-password\"></label></p>"
                + "<p><button type=\"submit\">Authorize</button></p></form>";
        return page("Log in", body);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + " - Stand-in Mastodon</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }
}
