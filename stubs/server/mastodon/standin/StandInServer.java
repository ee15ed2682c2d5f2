// Stand-in Mastodon server for tests and runs (stubs/server): HTTP plumbing, test API and main.
// This is not the real Mastodon server; it imitates the parts of its API the app uses, in memory.
package mastodon.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * In-process stand-in Mastodon server bound to 127.0.0.1.
 *
 * <pre>
 * StandInServer s = StandInServer.start();
 * Store.Account alice = s.createAccount("alice", "pw");
 * String token = s.tokenFor("alice");
 * long id = s.postStatus("alice", "hello #tag", null);
 * ...
 * s.stop();
 * </pre>
 */
public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    /**
     * All accounts, tokens, statuses and media live in this in-memory Store and are gone once the
     * process ends, unlike Mastodon, which keeps them in its database.
     */
    private final Store store = new Store();
    private final Api api;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-mastodon");
            t.setDaemon(true);
            return t;
        });
        api = new Api(store, this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInServer start() {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = any free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** "127.0.0.1:PORT", usable as the app's instance name. */
    public String host() { return "127.0.0.1:" + port(); }

    public String baseUrl() { return "http://" + host(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ seeding for tests

    public Store.Account createAccount(String username, String password) {
        synchronized (store) { return store.createAccount(username, password); }
    }

    /** Issues a fresh access token (scope "read write follow") for an existing account. */
    public String tokenFor(String username) {
        synchronized (store) { return store.issueToken(need(username), null, "read write follow").value; }
    }

    /** Posts a public status as the account and answers its id. */
    public long postStatus(String username, String text, Long inReplyToId) {
        synchronized (store) {
            return store.post(need(username), text, inReplyToId, null, false, null, "public", null, Api.ourHosts(this, null)).id;
        }
    }

    public void favourite(String username, long statusId) {
        synchronized (store) {
            Store.Account a = need(username);
            store.favourite(a, store.status(statusId, a));
        }
    }

    /** Reblogs the status as the account and answers the id of the reblog wrapper. */
    public long reblog(String username, long statusId) {
        synchronized (store) {
            Store.Account a = need(username);
            return store.reblog(a, store.status(statusId, a)).id;
        }
    }

    public void follow(String username, String targetUsername) {
        synchronized (store) { store.follow(need(username), need(targetUsername)); }
    }

    private Store.Account need(String username) {
        Store.Account a = store.accountByName(username);
        if (a == null) throw new IllegalArgumentException("no account " + username);
        return a;
    }

    // ------------------------------------------------------------------ HTTP

    /** A parsed request. Params merge the query string with a form, multipart text or JSON body. */
    static final class Req {
        String method, path, host, base;
        Headers headers;
        byte[] body = new byte[0];
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        java.util.regex.Matcher m;
        Store.Token token;

        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            if (params.containsKey(name)) out.addAll(params.get(name));
            if (params.containsKey(name + "[]")) out.addAll(params.get(name + "[]"));
            return out;
        }

        boolean flag(String name) {
            String v = p(name);
            // Only "true", "1" and "on" (ignoring case for the words) count as true here, so "yes"
            // or "t" give false; Rails boolean casting, which Mastodon uses for such parameters,
            // treats any non-empty value outside its list of false values as true.
            return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on"));
        }

        Long longParam(String name) {
            String v = p(name);
            if (v == null || v.isBlank()) return null;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Store.ApiError(422, "Validation failed: " + name + " is not a number");
            }
        }

        long id(int group) {
            try {
                return Long.parseLong(m.group(group));
            } catch (NumberFormatException e) {
                throw new Store.ApiError(404, "Record not found");
            }
        }

        Store.Account me() {
            if (token == null || token.account == null) throw new Store.ApiError(401, "The access token is invalid");
            return token.account;
        }

        Store.Account viewer() { return token == null ? null : token.account; }

        void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    static final class Resp {
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp of(int code, String contentType, byte[] body) {
            Resp r = new Resp();
            r.code = code; r.contentType = contentType; r.body = body;
            return r;
        }

        static Resp json(int code, String json) { return of(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)); }

        static Resp html(int code, String html) { return of(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (store) {
                resp = api.handle(r);
            }
        } catch (Store.ApiError e) {
            resp = Api.error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            resp = Api.error(500, "Internal server error: " + e);
        }
        try {
            Headers h = ex.getResponseHeaders();
            if (resp.contentType != null) h.set("Content-Type", resp.contentType);
            resp.headers.forEach(h::set);
            boolean noBody = ex.getRequestMethod().equals("HEAD") || resp.code == 204 || resp.code == 304;
            ex.sendResponseHeaders(resp.code, noBody ? -1 : (resp.body.length == 0 ? -1 : resp.body.length));
            if (!noBody && resp.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.headers = ex.getRequestHeaders();
        r.path = ex.getRequestURI().getRawPath();
        String hostHeader = r.headers.getFirst("Host");
        r.host = hostHeader == null || hostHeader.isBlank() ? host() : hostHeader.trim();
        r.base = "http://" + r.host;
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r);
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        String ct = r.headers.getFirst("Content-Type");
        String ctl = ct == null ? "" : ct.toLowerCase();
        if (r.body.length > 0) {
            if (ctl.startsWith("multipart/form-data")) {
                parseMultipart(ct, r);
            } else if (ctl.startsWith("application/json")) {
                Api.parseJsonBody(new String(r.body, StandardCharsets.UTF_8), r);
            } else {
                parseUrlEncoded(new String(r.body, StandardCharsets.UTF_8), r);
            }
        }
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String value = auth.substring(7).trim();
            synchronized (store) {
                r.token = store.token(value);
            }
            // An unknown token counts as anonymous; endpoints that need a user answer 401 via Req.me().
        }
        return r;
    }

    /** Lenient application/x-www-form-urlencoded: values that are not valid encodings are kept raw. */
    static void parseUrlEncoded(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    static void parseMultipart(String contentType, Req r) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new Store.ApiError(400, "multipart boundary missing");
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0) { headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sep = 2; }
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + sep);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            Part part = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r?\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attr(line, "name");
                    part.filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + sep, Math.max(end, headerEnd + sep));
            if (part.name != null) {
                if (part.filename != null) r.files.put(part.name, part);
                else r.add(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header.substring(header.indexOf(':') + 1));
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(?i)(?:^|;)\\s*" + name + "=([^;\\s]*)").matcher(header.substring(header.indexOf(':') + 1));
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ images

    /** A valid RGB PNG of one solid colour, built by hand (signature, IHDR, zlib IDAT, IEND). */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit, truecolour, deflate, no filter, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }

    // ------------------------------------------------------------------ main

    /**
     * Usage: {@code java mastodon.standin.StandInServer [PORT] [user:password ...]}.
     * Prints the port on the first line of stdout, then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        List<String> users = new ArrayList<>();
        for (String a : args) {
            if (a.matches("\\d+")) port = Integer.parseInt(a);
            else users.add(a);
        }
        StandInServer s = start(port);
        for (String u : users) {
            int c = u.indexOf(':');
            s.createAccount(c < 0 ? u : u.substring(0, c), c < 0 ? "password" : u.substring(c + 1));
        }
        System.out.println(s.port());
        System.out.flush();
        System.err.println("stand-in Mastodon server on " + s.baseUrl() + " (accounts: " + users + ")");
        Thread.currentThread().join();
    }
}
