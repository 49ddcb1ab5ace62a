// Stand-in for the app's backend, used by the tests and the start command: a small HTTP server
// (JDK com.sun.net.httpserver) that answers every endpoint the app calls, from
// in-memory state seeded by /stubserver/seed.json. This class: lifecycle, routing, the API-Key /
// HMAC / Bearer checks, the served files (images, uploads, update package, help pages) and the
// Java API that tests use to set up and read the state.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class StubServer {
    /** Auth a route needs: the API-Key header, an HMAC signature, a Bearer token. */
    static final int NONE = 0;
    static final int KEY = 1;
    static final int SIGNED = 2;
    static final int BEARER = 4;
    /** A Bearer token is checked when sent, but not required. */
    static final int OPTIONAL_BEARER = 8;

    interface Handler {
        JSONObject handle(State s, Http.Req r);
    }

    private static final class Route {
        final int auth;
        final Handler handler;

        Route(int auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static StubServer shared;

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private String apiKey;
    private String baseUrl;
    private volatile State state;
    private Consumer<State.Mail> mailListener;

    public StubServer() {
        // Account
        route("/register_v2.php", NONE, Accounts::register);
        route("/auth_login_v2.php", SIGNED, Accounts::login);
        route("/auth_refresh_v2.php", SIGNED, Accounts::refresh);
        route("/me.php", BEARER, Accounts::me);
        route("/check_ban_v2.php", SIGNED, Accounts::checkBan);
        route("/get_app_update.php", KEY, Accounts::appUpdate);
        route("/device_fingerprint.php", SIGNED | BEARER, Accounts::fingerprint);
        route("/integrity_check.php", KEY, Accounts::integrity);
        route("/password_reset_secure.php", SIGNED | KEY, Accounts::passwordReset);
        route("/check_user_status.php", BEARER, Accounts::userStatus);
        route("/register_device.php", BEARER, Accounts::registerDevice);
        route("/fetch_user_update.php", BEARER, Accounts::profile);
        route("/upload_profile_photo.php", KEY | BEARER, Accounts::uploadPhoto);
        // Home and matches
        route("/get_notice.php", NONE, Matches::notice);
        route("/get_banners.php", NONE, Matches::banners);
        route("/get_game_cards.php", NONE, Matches::gameCards);
        route("/get_support.php", KEY, Matches::support);
        route("/get_total_match_count_new.php", KEY, Matches::matchCounts);
        route("/get_matches_new.php", BEARER, Matches::matches);
        route("/get_single_match.php", KEY, Matches::singleMatch);
        route("/new_match_join.php", BEARER, Matches::join);
        route("/get_my_matches.php", BEARER, Matches::myMatches);
        route("/get_rules_new.php", BEARER, Matches::rules);
        route("/get_participants.php", BEARER | KEY, Matches::participants);
        route("/get_results_new.php", BEARER, Matches::results);
        route("/show_result.php", BEARER | KEY, Matches::showResult);
        route("/topusers.php", BEARER | KEY, Matches::topUsers);
        // Wallet and more
        route("/get_wallet_balance.php", BEARER, Wallet::balance);
        route("/paymentinstruction.php", KEY, Wallet::paymentInstruction);
        route("/addmoneyauto.php", BEARER, Wallet::addMoney);
        route("/get_myhistory.php", BEARER, Wallet::history);
        route("/withdraw_settings.php", KEY | OPTIONAL_BEARER, Wallet::withdrawSettings);
        route("/request_withdraw_yes.php", BEARER, Wallet::withdraw);
        route("/referinformation.php", KEY, Wallet::referInformation);
        route("/developers.php", KEY, Wallet::developers);
    }

    private void route(String path, int auth, Handler handler) {
        routes.put(path, new Route(auth, handler));
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * The one server of this JVM, started on a free port at first use; it does not keep the JVM
     * alive. Starting sets the system properties native.websiteURL and native.apiKey, which the
     * app's NativeUtils stand-in reads.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            StubServer s = new StubServer();
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(() -> s.start(0), "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (s.http == null) {
                throw new IllegalStateException("Stub server did not start");
            }
            shared = s;
        }
        return shared;
    }

    /**
     * Starts on 127.0.0.1 at the given port (0: any free port) with a new random API key and sets
     * the system properties native.websiteURL and native.apiKey. Called from a non-daemon thread,
     * the server keeps the JVM alive until stop().
     */
    public synchronized StubServer start(int port) {
        if (http != null) {
            throw new IllegalStateException("Already started at " + baseUrl);
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + port, e);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        apiKey = "key-" + State.hex(key);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        state = new State(baseUrl, apiKey, State.readSeed());
        state.mailListener = this::mailSent;
        http.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        System.setProperty("native.websiteURL", baseUrl);
        System.setProperty("native.apiKey", apiKey);
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (shared == this) {
            shared = null;
        }
    }

    /** Reloads all state from seed.json: clears the outbox, counters, tokens and uploads. */
    public void reset() {
        State fresh = new State(baseUrl, apiKey, State.readSeed());
        fresh.mailListener = this::mailSent;
        synchronized (this) {
            state = fresh;
        }
    }

    /** "http://127.0.0.1:port", no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public String apiKey() {
        return apiKey;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ------------------------------------------------------------------ serving

    private void serve(HttpExchange ex) throws IOException {
        try {
            Http.Req r;
            try {
                r = new Http.Req(ex);
            } catch (Http.Fail f) {
                sendJson(ex, f.status, f.body);
                return;
            }
            State s = state;
            synchronized (s) {
                s.hits.merge(r.path, 1, Integer::sum);
                Route route = routes.get(r.path);
                if (route == null) {
                    serveFile(ex, s, r.path);
                    return;
                }
                JSONObject answer;
                int status = 200;
                try {
                    checkAuth(s, route.auth, r);
                    answer = route.handler.handle(s, r);
                } catch (Http.Fail f) {
                    status = f.status;
                    answer = f.body;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    answer = Http.obj("success", false, "error", "Server error: " + e);
                }
                sendJson(ex, status, answer);
            }
        } finally {
            ex.close();
        }
    }

    private void checkAuth(State s, int auth, Http.Req r) {
        if ((auth & KEY) != 0 && !apiKey.equals(r.header("API-Key"))) {
            throw unauthorized("Invalid or missing API key");
        }
        if ((auth & SIGNED) != 0) {
            String ts = r.header("X-Timestamp");
            String sig = r.header("X-Signature");
            if (ts == null || sig == null || ts.isEmpty() || sig.isEmpty()) {
                throw unauthorized("Missing request signature");
            }
            // Message = path + timestamp + the exact body bytes; key = the API key. No clock-skew
            // rule: the app's clock may be a test clock.
            byte[] head = (r.path + ts).getBytes(StandardCharsets.UTF_8);
            byte[] message = new byte[head.length + r.body.length];
            System.arraycopy(head, 0, message, 0, head.length);
            System.arraycopy(r.body, 0, message, head.length, r.body.length);
            byte[] expected = Base64.getEncoder()
                    .encode(State.hmac(apiKey.getBytes(StandardCharsets.UTF_8), message));
            if (!MessageDigest.isEqual(expected, sig.trim().getBytes(StandardCharsets.US_ASCII))) {
                throw unauthorized("Invalid request signature");
            }
        }
        String authorization = r.header("Authorization");
        boolean sent = authorization != null && !authorization.trim().isEmpty();
        if ((auth & BEARER) != 0 || ((auth & OPTIONAL_BEARER) != 0 && sent)) {
            if (!sent || !authorization.trim().startsWith("Bearer ")) {
                throw unauthorized("Missing bearer token");
            }
            String token = authorization.trim().substring(7).trim();
            State.Token t = s.live(token, false);
            if (t == null) {
                throw unauthorized(s.tokens.containsKey(token) ? "Token expired" : "Invalid token");
            }
            r.token = token;
            r.user = s.users.get(t.userId);
        }
    }

    static Http.Fail unauthorized(String text) {
        return new Http.Fail(401, Http.obj("success", false, "ok", false, "error", text, "message", text,
                "msg", text));
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Files: /images/NAME.png, /uploads/NAME, /download/NAME.apk and /help/NAME pages. */
    private void serveFile(HttpExchange ex, State s, String path) throws IOException {
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            String name = path.substring(8, path.length() - 4);
            int colour = 0x336699;
            for (State.Game g : s.games) {
                if (name.equals(g.gameType)) {
                    colour = g.colour;
                }
            }
            if (colour == 0x336699) {
                colour = (name.hashCode() & 0x7f7f7f) | 0x202020;
            }
            boolean wide = name.startsWith("banner");
            send(ex, 200, "image/png", Http.png(wide ? 320 : 96, wide ? 160 : 96, colour));
        } else if (path.startsWith("/uploads/") && s.uploads.containsKey(path.substring(9))) {
            State.Upload u = s.uploads.get(path.substring(9));
            send(ex, 200, u.contentType, u.data);
        } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
            Map<String, String> files = new LinkedHashMap<>();
            files.put("README.txt", "Stand-in update package of the test backend, version " + s.appVersion + ".\n");
            files.put("version.txt", s.appVersion + "\n");
            send(ex, 200, "application/vnd.android.package-archive", Http.zip(files));
        } else if (path.startsWith("/help/")) {
            String name = path.substring(6).replaceAll("[^A-Za-z0-9_-]", "");
            String html = "<!doctype html><html><body><h1>" + name + "</h1>"
                    + "<p>Help page of the test backend.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            sendJson(ex, 404, Http.obj("success", false, "error", "Not found: " + path));
        }
    }

    // ------------------------------------------------------------------ Java API

    private <T> T read(java.util.function.Function<State, T> f) {
        State s = state;
        synchronized (s) {
            return f.apply(s);
        }
    }

    private void change(Consumer<State> f) {
        State s = state;
        synchronized (s) {
            f.accept(s);
        }
    }

    private void mailSent(State.Mail mail) {
        Consumer<State.Mail> l = mailListener;
        if (l != null) {
            l.accept(mail);
        }
    }

    /** Called with each mail as it is sent (the start command prints them). */
    public void onMail(Consumer<State.Mail> listener) {
        mailListener = listener;
    }

    /** Every mail sent since the last reset, oldest first. */
    public List<State.Mail> outbox() {
        return read(s -> new ArrayList<>(s.outbox));
    }

    /** The code of the newest reset mail to that address, or null. */
    public String lastCodeFor(String email) {
        return read(s -> {
            for (int i = s.outbox.size() - 1; i >= 0; i--) {
                if (s.outbox.get(i).to.equalsIgnoreCase(email)) {
                    return s.outbox.get(i).code;
                }
            }
            return null;
        });
    }

    public void banUser(String username) {
        change(s -> s.userNamed(username).banned = true);
    }

    /** Bans a device by its Android id or its hardware hash. */
    public void banDevice(String androidIdOrHash) {
        change(s -> s.bannedDevices.add(androidIdOrHash));
    }

    public void setMaintenance(boolean on, String message) {
        change(s -> {
            s.maintenance = on;
            if (message != null) {
                s.maintenanceMessage = message;
            }
        });
    }

    /** The version /get_app_update.php offers (seed: "1.0"). */
    public void setAppVersion(String version) {
        change(s -> s.appVersion = version);
    }

    public void setBalance(String username, int balance) {
        change(s -> s.userNamed(username).balance = balance);
    }

    /** Expires every access token issued so far (refresh tokens stay valid). */
    public void expireTokens() {
        change(s -> s.tokens.values().forEach(t -> {
            if (!t.refresh) {
                t.expires = 0;
            }
        }));
    }

    /** Expires one token, access or refresh. */
    public void expireToken(String token) {
        change(s -> {
            State.Token t = s.tokens.get(token);
            if (t != null) {
                t.expires = 0;
            }
        });
    }

    /** Takes the remaining places of an upcoming match with placeholder players. */
    public void fillMatch(int matchno) {
        change(s -> {
            State.Match m = s.matchNo(matchno);
            while (m.participants.size() < m.limit) {
                m.participants.add(State.participant(null, "Player" + (m.participants.size() + 1)));
            }
        });
    }

    /** Starts an upcoming match a minute ago; it stays in the match list until it is finished. */
    public void startMatch(int matchno) {
        change(s -> s.matchNo(matchno).start = State.now() - 60_000);
    }

    /**
     * Finishes an upcoming match now: its first participant wins the prize (credited as
     * winnings), so it shows in results, show_result and the leaderboard.
     */
    public void finishMatch(int matchno) {
        change(s -> {
            State.Match m = s.matchNo(matchno);
            m.finished = true;
            m.registrationOpen = false;
            m.start = State.now();
            if (!m.participants.isEmpty()) {
                State.Participant p = m.participants.get(0);
                p.won = m.winPrize;
                p.winner = true;
                State.User u = s.users.get(p.userId);
                if (u != null) {
                    u.withdrawable += p.won;
                    u.amountWon += p.won;
                }
            }
        });
    }

    /** The minimum amount and the requests per day /request_withdraw_yes.php allows (seed: 150, 2). */
    public void setWithdrawRules(int minimum, int dailyLimit) {
        change(s -> {
            s.minWithdraw = minimum;
            s.dailyWithdrawLimit = dailyLimit;
        });
    }

    /** Adds a history row of the user's, dated now (a Withdraw row counts towards today's limit). */
    public void addHistory(String username, String type, String txnid, int amount) {
        change(s -> s.addHistory(s.userNamed(username), type, txnid, amount, "Success", "bKash", "01711000001",
                State.now()));
    }

    /** Moves every finished match the given days into the past, as if that time had gone by. */
    public void ageResults(int days) {
        change(s -> s.matches.values().forEach(m -> {
            if (m.finished) {
                m.start -= days * State.DAY;
            }
        }));
    }

    /** A copy of the user's record (password, email, phone, balances, banned, photo, push ids). */
    public State.User user(String username) {
        return read(s -> s.userNamed(username).copy());
    }

    public int balance(String username) {
        return read(s -> s.userNamed(username).balance);
    }

    public int withdrawableAmount(String username) {
        return read(s -> s.userNamed(username).withdrawable);
    }

    /** The player slots of a match, in joining order. */
    public List<State.Participant> participants(int matchno) {
        return read(s -> new ArrayList<>(s.matchNo(matchno).participants));
    }

    /** The user's history rows of one type (AddMoney, MatchEntry, Withdraw), newest first. */
    public List<State.HistoryRow> history(String username, String type) {
        return read(s -> {
            int id = s.userNamed(username).id;
            List<State.HistoryRow> out = new ArrayList<>();
            for (int i = s.history.size() - 1; i >= 0; i--) {
                State.HistoryRow h = s.history.get(i);
                if (h.userId == id && h.type.equals(type)) {
                    out.add(h);
                }
            }
            out.sort((a, b) -> Long.compare(b.time, a.time));
            return out;
        });
    }

    /** Push ids registered through /register_device.php for the user. */
    public List<String> pushIds(String username) {
        return read(s -> new ArrayList<>(s.userNamed(username).pushIds));
    }

    /** The bytes of the user's uploaded profile photo, or null. */
    public byte[] profilePhoto(String username) {
        return read(s -> {
            State.User u = s.userNamed(username);
            return u.photo == null ? null : s.uploads.get(u.photo).data.clone();
        });
    }

    /** How many requests reached the path (e.g. "/get_game_cards.php"), or any path when null, since the last reset. */
    public int hits(String path) {
        return read(s -> path == null ? s.hits.values().stream().mapToInt(Integer::intValue).sum()
                : s.hits.getOrDefault(path, 0));
    }

    // ------------------------------------------------------------------ start command

    /** Starts on the given port (default 8080), prints the address, key, users and each mail. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer().start(port);
        server.onMail(m -> System.out.println("[outbox] " + m));
        System.out.println("Stub server at " + server.baseUrl());
        System.out.println("API key: " + server.apiKey());
        server.read(s -> {
            for (State.User u : s.users.values()) {
                System.out.println("  user " + u.username + " / " + u.password + " (" + u.email + ", balance "
                        + u.balance + ", withdrawable " + u.withdrawable + (u.banned ? ", banned" : "") + ")");
            }
            return null;
        });
    }
}
