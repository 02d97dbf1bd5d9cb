/*
 * Stand-in for Ely.by: its account server, its site and its auth server, on one loopback port and
 * in memory. It answers what the plug-in's own callers send, at the paths they use: password login,
 * refresh and logout with OAuth consent, the site's login through OAuth and session cookie, skin
 * uploads and listings, friends and search, and Minecraft profile lookups. Every answer is computed
 * from the users it starts with and what was done since.
 *
 * java -cp "stubs/target/classes:stubs/target/lib/*" standin.ElyByServer --port 8085 --user bob:secret [--user alice:pw:123456] [--access-seconds 3600]
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps accounts, tokens, consents, site sessions, skins and friend requests only in this
 * process's memory, so all of it is gone after close or a restart, whereas the real service keeps
 * accounts and logins across restarts.
 */
public final class ElyByServer implements AutoCloseable {
    private static final String CLIENT_ID = "ely";
    private static final int SKIN_PAGE = 20;

    private record User(long id, String nickname, String password, String totp, UUID uuid) {}

    private record Skin(long id, long owner, byte[] png, String md5) {}

    /** A login: its refresh token, and whether it was revoked or logged out. */
    private static final class Login {
        final long user;
        volatile boolean revoked;

        Login(long user) {
            this.user = user;
        }
    }

    private final HttpServer http;
    private final int accessSeconds;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, User> users = new ConcurrentHashMap<>();
    private final Map<String, Login> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Login> accessTokens = new ConcurrentHashMap<>();
    private final Set<Long> accepted = ConcurrentHashMap.newKeySet();
    private final Set<String> states = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Skin> skins = new ConcurrentHashMap<>();
    /** Friend requests as "from>to"; a confirmed friendship has both directions. */
    private final Set<String> requests = ConcurrentHashMap.newKeySet();

    /** Serves on loopback [port] (0: any free one); access tokens live [accessSeconds]. */
    public ElyByServer(int port, int accessSeconds) throws IOException {
        this.accessSeconds = accessSeconds;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error("error", e.toString()));
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** An account that logs in with [password], and with [totp] when that is not null. */
    public void addUser(String nickname, String password, String totp) {
        long id = ids.incrementAndGet();
        UUID uuid = UUID.nameUUIDFromBytes(("ely:" + nickname.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        users.put(id, new User(id, nickname, password, totp, uuid));
    }

    /** Drops every site session, as when the site forgets its logins. */
    public void forgetSessions() {
        sessions.clear();
    }

    /** Revokes every login of [nickname], as the account's "log out everywhere" does. */
    public void revokeLogins(String nickname) {
        User user = byName(nickname);
        refreshTokens.values().stream().filter(login -> login.user == user.id).forEach(login -> login.revoked = true);
    }

    /** How many logins of [nickname] are still live. */
    public long liveLogins(String nickname) {
        User user = byName(nickname);
        return refreshTokens.values().stream().filter(login -> login.user == user.id && !login.revoked).count();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/api/authentication/login")) login(exchange);
        else if (method.equals("POST") && path.equals("/api/authentication/refresh-token")) refresh(exchange);
        else if (method.equals("POST") && path.equals("/api/authentication/logout")) logout(exchange);
        else if (method.equals("POST") && path.equals("/api/oauth2/v1/complete")) complete(exchange, query);
        else if (method.equals("POST") && path.equals("/api/profiles/minecraft")) profiles(exchange);
        else if (method.equals("GET") && path.startsWith("/session/profile/")) profile(exchange, path.substring(17));
        else if (method.equals("GET") && path.equals("/authorization/login")) siteLogin(exchange);
        else if (method.equals("GET") && path.equals("/authorization/oauth")) siteCallback(exchange, query);
        else if (method.equals("GET") && path.equals("/")) home(exchange);
        else if (method.equals("GET") && path.matches("/u\\d+")) wall(exchange, Long.parseLong(path.substring(2)));
        else if (method.equals("GET") && path.equals("/api/legacy/search")) search(exchange, query.getOrDefault("term", ""));
        else if (method.equals("GET") && path.equals("/api/legacy/skins")) skinList(exchange, query);
        else if (method.equals("GET") && path.matches("/storage/skins/[0-9a-f]{32}\\.png")) skinFile(exchange, path);
        else if (method.equals("POST") && path.equals("/api/legacy/skins")) upload(exchange);
        else if (method.equals("DELETE") && path.matches("/api/legacy/skins/\\d+")) deleteSkin(exchange, path);
        else if (method.equals("GET") && path.matches("/api/legacy/users/\\d+/friends")) friends(exchange, path, query);
        else if (method.equals("POST") && path.matches("/api/legacy/friends/(add|confirm|delete)")) changeFriend(exchange, path);
        else send(exchange, 404, error("error", "not_found"));
    }

    // ── account server ───────────────────────────────────────────────────────────────────────────

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(readBody(exchange));
        // Only the nickname is matched here, ignoring case, whereas the real login field also
        // accepts the account's e-mail address.
        User user = users.values().stream()
                .filter(u -> u.nickname.equalsIgnoreCase(body.getOrDefault("login", ""))).findFirst().orElse(null);
        if (user == null) {
            send(exchange, 401, failure("login", "error.login_not_exist"));
        } else if (!user.password.equals(body.get("password"))) {
            send(exchange, 401, failure("password", "error.password_incorrect"));
        } else if (user.totp != null && !body.containsKey("totp")) {
            send(exchange, 401, failure("totp", "error.totp_required"));
        } else if (user.totp != null && !user.totp.equals(body.get("totp"))) {
            // The second factor is compared with the fixed string given at start, so the same code
            // passes at any time, whereas real TOTP codes change every period.
            send(exchange, 401, failure("totp", "error.totp_incorrect"));
        } else {
            Login login = new Login(user.id);
            String refresh = token();
            refreshTokens.put(refresh, login);
            JsonObject json = access(login);
            json.addProperty("refresh_token", refresh);
            send(exchange, 200, json);
        }
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Login login = refreshTokens.get(form(readBody(exchange)).getOrDefault("refresh_token", ""));
        if (login == null || login.revoked) send(exchange, 401, failure("refresh_token", "error.refresh_token_not_exist"));
        else send(exchange, 200, access(login));
    }

    private void logout(HttpExchange exchange) throws IOException {
        Login login = bearer(exchange);
        if (login == null) {
            send(exchange, 401, error("name", "Unauthorized"));
            return;
        }
        login.revoked = true;
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        send(exchange, 200, json);
    }

    private void complete(HttpExchange exchange, Map<String, String> query) throws IOException {
        Login login = bearer(exchange);
        Map<String, String> body = form(readBody(exchange));
        if (login == null) {
            send(exchange, 401, error("name", "Unauthorized"));
        } else if (!CLIENT_ID.equals(query.get("client_id")) || !query.getOrDefault("redirect_uri", "").startsWith(base(exchange))) {
            send(exchange, 400, failure("client_id", "error.invalid_client"));
        } else if (!accepted.contains(login.user) && !"1".equals(body.get("accept"))) {
            JsonObject json = error("error", "accept_required");
            json.addProperty("success", false);
            send(exchange, 401, json);
        } else {
            accepted.add(login.user);
            String code = token();
            codes.put(code, login.user);
            JsonObject json = new JsonObject();
            json.addProperty("success", true);
            json.addProperty("redirectUri", query.get("redirect_uri") + "?code=" + code + "&state="
                    + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
            send(exchange, 200, json);
        }
    }

    private JsonObject access(Login login) {
        String token = token();
        accessTokens.put(token, login);
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.addProperty("access_token", token);
        json.addProperty("expires_in", accessSeconds);
        return json;
    }

    private Login bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Login login = header == null ? null : accessTokens.get(header.replaceFirst("^Bearer ", ""));
        // Nothing here checks a token's age, so an access token stays usable until its login is
        // revoked, even after the expires_in that access reports; real access tokens are refused
        // once that lifetime passes.
        return login == null || login.revoked ? null : login;
    }

    // ── auth server ──────────────────────────────────────────────────────────────────────────────

    private void profiles(HttpExchange exchange) throws IOException {
        JsonArray answer = new JsonArray();
        for (var name : JsonParser.parseString(readBody(exchange)).getAsJsonArray()) {
            users.values().stream().filter(u -> u.nickname.equalsIgnoreCase(name.getAsString())).findFirst()
                    .ifPresent(u -> answer.add(profileJson(u)));
        }
        send(exchange, 200, answer.toString());
    }

    private void profile(HttpExchange exchange, String id) throws IOException {
        User user = users.values().stream().filter(u -> u.uuid.toString().replace("-", "").equals(id)).findFirst().orElse(null);
        if (user == null) send(exchange, 204, "");
        else send(exchange, 200, profileJson(user).toString());
    }

    /**
     * Only id and name are returned here, with no properties such as textures, which a real
     * session profile includes.
     */
    private static JsonObject profileJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.uuid.toString().replace("-", ""));
        json.addProperty("name", user.nickname);
        return json;
    }

    // ── site ─────────────────────────────────────────────────────────────────────────────────────

    private void siteLogin(HttpExchange exchange) throws IOException {
        String state = token();
        states.add(state);
        String base = base(exchange);
        redirect(exchange, base + "/oauth2/v1/" + CLIENT_ID + "?redirect_uri="
                + URLEncoder.encode(base + "/authorization/oauth", StandardCharsets.UTF_8)
                + "&response_type=code&scope=account_info,minecraft_server_session&state=" + state);
    }

    private void siteCallback(HttpExchange exchange, Map<String, String> query) throws IOException {
        Long user = codes.remove(query.getOrDefault("code", ""));
        if (user == null || !states.remove(query.getOrDefault("state", ""))) {
            redirect(exchange, "/authorization/login");
            return;
        }
        String session = token();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        redirect(exchange, "/");
    }

    private void home(HttpExchange exchange) throws IOException {
        User user = sessionUser(exchange);
        JsonObject current = new JsonObject();
        if (user == null) {
            current.addProperty("isGuest", true);
        } else {
            current.addProperty("id", user.id);
            current.addProperty("nickname", user.nickname);
        }
        send(exchange, 200, "<html><script>\nalight.service.currentUser = " + current + ";\n</script></html>");
    }

    private void wall(HttpExchange exchange, long id) throws IOException {
        if (!users.containsKey(id)) send(exchange, 404, "Not found");
        else send(exchange, 200, "<html><script>\nvar wallId = " + id + ";\n</script></html>");
    }

    private void search(HttpExchange exchange, String term) throws IOException {
        JsonArray hits = new JsonArray();
        users.values().stream().filter(u -> u.nickname.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparingLong(User::id)).forEach(u -> {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("nickname", u.nickname);
                    hit.addProperty("href", "/u" + u.id);
                    hits.add(hit);
                });
        send(exchange, 200, hits.toString());
    }

    private void skinList(HttpExchange exchange, Map<String, String> query) throws IOException {
        User uploader = users.values().stream()
                .filter(u -> u.nickname.equalsIgnoreCase(query.getOrDefault("uploader", ""))).findFirst().orElse(null);
        List<Skin> all = skins.values().stream().filter(s -> uploader != null && s.owner == uploader.id)
                .sorted(Comparator.comparingLong(Skin::id).reversed()).toList();
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray items = new JsonArray();
        all.stream().skip((long) (page - 1) * SKIN_PAGE).limit(SKIN_PAGE).forEach(s -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", s.id);
            item.addProperty("skin_url", base(exchange) + "/storage/skins/" + s.md5 + ".png");
            item.addProperty("is_slim", false);
            items.add(item);
        });
        JsonObject json = new JsonObject();
        json.add("items", items);
        json.addProperty("last", Math.max(1, (all.size() + SKIN_PAGE - 1) / SKIN_PAGE));
        send(exchange, 200, json);
    }

    private void skinFile(HttpExchange exchange, String path) throws IOException {
        String md5 = path.substring(15, 47);
        Skin skin = skins.values().stream().filter(s -> s.md5.equals(md5)).findFirst().orElse(null);
        if (skin == null) {
            send(exchange, 404, "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, skin.png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(skin.png);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        User user = sessionUser(exchange);
        if (user == null) {
            send(exchange, 401, error("error", "error_login"));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] png = type == null ? null : Multipart.file(exchange.getRequestBody().readAllBytes(),
                type.replaceFirst(".*boundary=", ""), "file");
        if (png == null || png.length == 0) {
            send(exchange, 400, error("error", "error.file_required"));
            return;
        }
        Skin skin = new Skin(ids.incrementAndGet(), user.id, png, md5(png));
        skins.put(skin.id, skin);
        exchange.getResponseHeaders().set("Location", "/skins/s" + skin.id);
        JsonObject json = new JsonObject();
        json.addProperty("id", skin.id);
        send(exchange, 201, json);
    }

    private void deleteSkin(HttpExchange exchange, String path) throws IOException {
        User user = sessionUser(exchange);
        Skin skin = skins.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
        if (user == null) send(exchange, 401, error("error", "error_login"));
        else if (skin == null) send(exchange, 404, error("error", "error.skin_not_found"));
        else if (skin.owner != user.id) send(exchange, 403, error("error", "error.not_owner"));
        else {
            skins.remove(skin.id);
            send(exchange, 200, error("error", "success"));
        }
    }

    /** The owner's list shows pending requests too; anyone else sees confirmed friends only. */
    private void friends(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        long owner = Long.parseLong(path.split("/")[4]);
        User viewer = sessionUser(exchange);
        boolean own = viewer != null && viewer.id == owner;
        Set<Long> online = new HashSet<>(sessions.values());
        List<JsonObject> entries = new ArrayList<>();
        for (User other : users.values().stream().sorted(Comparator.comparingLong(User::id)).toList()) {
            boolean out = requests.contains(owner + ">" + other.id);
            boolean in = requests.contains(other.id + ">" + owner);
            String status = out && in ? (online.contains(other.id) ? "online" : "offline")
                    : own && out ? "wait" : own && in ? "wait-accept" : null;
            if (status == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", other.id);
            entry.addProperty("nickname", other.nickname);
            entry.addProperty("status", status);
            entries.add(entry);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JsonArray data = new JsonArray();
        entries.stream().skip(offset).limit(limit).forEach(data::add);
        JsonObject paging = new JsonObject();
        paging.addProperty("totalCount", entries.size());
        JsonObject extra = new JsonObject();
        extra.add("data", data);
        extra.add("paging", paging);
        JsonObject json = new JsonObject();
        json.add("extra", extra);
        send(exchange, 200, json);
    }

    private void changeFriend(HttpExchange exchange, String path) throws IOException {
        User user = sessionUser(exchange);
        if (user == null) {
            send(exchange, 401, error("error", "error_login"));
            return;
        }
        long other = Long.parseLong(form(readBody(exchange)).getOrDefault("userId", "0"));
        String mine = user.id + ">" + other;
        String theirs = other + ">" + user.id;
        boolean done = switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "add" -> users.containsKey(other) && other != user.id && !requests.contains(theirs) && requests.add(mine);
            case "confirm" -> requests.contains(theirs) && requests.add(mine);
            default -> requests.remove(mine) | requests.remove(theirs);
        };
        send(exchange, done ? 200 : 400, error("error", done ? "success" : "error.request_not_possible"));
    }

    // ── plumbing ─────────────────────────────────────────────────────────────────────────────────

    private User sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                Long id = cookie.startsWith("session=") ? sessions.get(cookie.substring(8)) : null;
                if (id != null) return users.get(id);
            }
        }
        return null;
    }

    private User byName(String nickname) {
        return users.values().stream().filter(u -> u.nickname.equalsIgnoreCase(nickname)).findFirst().orElseThrow();
    }

    /**
     * Links and redirect targets are built over plain http from the request's Host header, whereas
     * the real service serves https.
     */
    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }

    private static JsonObject failure(String field, String code) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.add("errors", error(field, code));
        return json;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, json.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8085;
        int accessSeconds = 3600;
        List<String[]> accounts = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--access-seconds" -> accessSeconds = Integer.parseInt(args[i + 1]);
                case "--user" -> accounts.add(args[i + 1].split(":", 3));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        ElyByServer server = new ElyByServer(port, accessSeconds);
        accounts.forEach(a -> server.addUser(a[0], a[1], a.length > 2 ? a[2] : null));
        System.out.println("Ely.by stand-in on http://localhost:" + server.port() + " with "
                + accounts.stream().map(a -> a[0]).collect(Collectors.joining(", ")));
    }
}
