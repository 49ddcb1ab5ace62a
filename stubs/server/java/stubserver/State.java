// Stand-in for the app's backend (used by the tests and the start command): its in-memory state,
// loaded from /stubserver/seed.json, plus the token book-keeping (issue, rotate, expire).
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/** Everything the server knows. All access happens while holding this object's lock. */
public final class State {
    static final long MINUTE = 60_000L;
    static final long DAY = 24 * 60 * MINUTE;
    static final long ACCESS_TOKEN_MILLIS = 30 * MINUTE;
    static final long REFRESH_TOKEN_MILLIS = 60 * DAY;
    static final long OTP_MILLIS = 10 * MINUTE;
    static final long OTP_RESEND_MILLIS = MINUTE;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A player account. Money amounts are whole taka. */
    public static final class User {
        public int id;
        public String username;
        public String password;
        public String email;
        public String phone;
        /** Deposited money, spent on entry fees. */
        public int balance;
        /** Winnings that can be withdrawn. */
        public int withdrawable;
        public int amountWon;
        public int bonus;
        public int kills;
        public int paid;
        public int totalPlayed;
        public int transactions;
        public int refererId;
        public boolean banned;
        /** Name under /uploads/ of the profile photo, or null. */
        public String photo;
        public final List<String> pushIds = new ArrayList<>();
        public JSONObject fingerprint;

        User copy() {
            User u = new User();
            u.id = id;
            u.username = username;
            u.password = password;
            u.email = email;
            u.phone = phone;
            u.balance = balance;
            u.withdrawable = withdrawable;
            u.amountWon = amountWon;
            u.bonus = bonus;
            u.kills = kills;
            u.paid = paid;
            u.totalPlayed = totalPlayed;
            u.transactions = transactions;
            u.refererId = refererId;
            u.banned = banned;
            u.photo = photo;
            u.pushIds.addAll(pushIds);
            u.fingerprint = fingerprint;
            return u;
        }
    }

    /** One game card of the home screen. */
    static final class Game {
        int id;
        int typeId;
        String gameType;
        String title;
        String badge;
        String section;
        String toolbarTitle;
        int sortOrder;
        boolean visible;
        int colour;
    }

    /** A match (tournament round): upcoming until finished. */
    static final class Match {
        int matchno;
        String gameType;
        int typeId;
        String title;
        String map;
        String version;
        String entryType;
        String matchType;
        int fee;
        int perKill;
        int winPrize;
        int limit;
        long start;
        boolean registrationOpen;
        boolean finished;
        String roomId = "";
        String roomPassword = "";
        String prizeDetails;
        final List<Participant> participants = new ArrayList<>();

        boolean joinedBy(int userId) {
            for (Participant p : participants) {
                if (p.userId == userId) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One player slot of a match; a team join adds one per player name. */
    public static final class Participant {
        public int userId;
        public String username;
        public String playerName;
        public int kills;
        public int won;
        public boolean winner;
    }

    /** A wallet history row: type is AddMoney, MatchEntry or Withdraw. */
    public static final class HistoryRow {
        public int userId;
        public String type;
        public String txnid;
        public int amount;
        public String status;
        public String method;
        public String mobile;
        public long time;
    }

    /** A payment the server has received and that an add-money transaction id can claim once. */
    static final class Payment {
        String txnid;
        String method;
        int amount;
        String sender;
        int usedBy;
    }

    /** A mail the server "sent" (the password-reset code). */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String code;
        public final String text;
        public final long time;

        Mail(String to, String subject, String code, String text, long time) {
            this.to = to;
            this.subject = subject;
            this.code = code;
            this.text = text;
            this.time = time;
        }

        @Override
        public String toString() {
            return "to " + to + ": " + subject + " - code " + code;
        }
    }

    static final class Otp {
        int userId;
        String code;
        long sentAt;
        long expiresAt;
    }

    static final class Token {
        int userId;
        int session;
        boolean refresh;
        long expires;
    }

    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    final String base;
    final String apiKey;
    final byte[] tokenSecret = new byte[32];
    final long loadedAt = now();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Set<String> bannedDevices = new HashSet<>();
    final List<Game> games = new ArrayList<>();
    final Map<Integer, Match> matches = new LinkedHashMap<>();
    final JSONArray banners = new JSONArray();
    final Map<String, JSONArray> rules = new HashMap<>();
    final List<Payment> payments = new ArrayList<>();
    final List<HistoryRow> history = new ArrayList<>();
    final List<Mail> outbox = new ArrayList<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<JSONObject> integrityReports = new ArrayList<>();
    final Map<String, Integer> hits = new HashMap<>();
    Consumer<Mail> mailListener;

    String notice;
    JSONObject paymentInfo;
    String supportNumber;
    String referMessage;
    String developerHtml;
    String appVersion;
    String appChanges;
    boolean maintenance;
    String maintenanceMessage;
    int minWithdraw;
    int dailyWithdrawLimit;
    int nextSession = 1;
    int nextTxn = 1001;

    State(String base, String apiKey, JSONObject seed) {
        this.base = base;
        this.apiKey = apiKey;
        RANDOM.nextBytes(tokenSecret);
        load(seed);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static JSONObject readSeed() {
        try (InputStream in = State.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/stubserver/seed.json is not on the class path");
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Cannot read /stubserver/seed.json", e);
        }
    }

    /** Puts the server's own address into a seed text ("{base}/images/x.png"). */
    String url(String text) {
        return text == null ? "" : text.replace("{base}", base);
    }

    private long ago(JSONObject o) {
        return now() - o.optLong("days_ago") * DAY - o.optLong("hours_ago") * 60 * MINUTE
                - o.optLong("minutes_ago") * MINUTE;
    }

    private void load(JSONObject seed) {
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.optJSONObject(i);
            User u = new User();
            u.id = o.optInt("id");
            u.username = o.optString("username");
            u.password = o.optString("password");
            u.email = o.optString("email");
            u.phone = o.optString("phone");
            u.balance = o.optInt("balance");
            u.withdrawable = o.optInt("withdrawable");
            u.amountWon = o.optInt("amountwon");
            u.bonus = o.optInt("bonus");
            u.kills = o.optInt("kill");
            u.paid = o.optInt("paid");
            u.totalPlayed = o.optInt("totalplayed");
            u.transactions = o.optInt("transaction");
            u.refererId = o.optInt("referer_id");
            u.banned = o.optBoolean("banned");
            users.put(u.id, u);
        }
        JSONArray devices = seed.optJSONArray("banned_devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            bannedDevices.add(devices.optString(i));
        }
        JSONArray gs = seed.optJSONArray("games");
        for (int i = 0; i < gs.length(); i++) {
            JSONObject o = gs.optJSONObject(i);
            Game g = new Game();
            g.id = o.optInt("id");
            g.typeId = o.optInt("type_id");
            g.gameType = o.optString("game_type");
            g.title = o.optString("game_title");
            g.badge = o.optString("badge_text");
            g.section = o.optString("section");
            g.toolbarTitle = o.optString("toolbar_title");
            g.sortOrder = o.optInt("sort_order");
            g.visible = o.optBoolean("is_visible", true);
            g.colour = Integer.parseInt(o.optString("colour", "336699"), 16);
            games.add(g);
        }
        JSONArray ms = seed.optJSONArray("matches");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.optJSONObject(i);
            int repeat = o.optInt("repeat", 1);
            for (int k = 0; k < repeat; k++) {
                Match m = match(o, k);
                matches.put(m.matchno, m);
            }
        }
        JSONArray bs = seed.optJSONArray("banners");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject o = bs.optJSONObject(i);
            banners.put(Http.obj("id", o.optInt("id"), "imagelink", url(o.optString("imagelink")),
                    "menuID", url(o.optString("menuID"))));
        }
        JSONObject rs = seed.optJSONObject("rules");
        for (String type : keys(rs)) {
            JSONArray list = rs.optJSONArray(type);
            JSONArray out = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                String stamp = stamp(loadedAt - 30 * DAY);
                out.put(Http.obj("id", o.optInt("id"), "rule_text", o.optString("rule_text"),
                        "rule_category", o.optString("rule_category"), "created_at", stamp, "updated_at", stamp));
            }
            rules.put(type, out);
        }
        JSONArray ps = seed.optJSONArray("incoming_payments");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            Payment p = new Payment();
            p.txnid = o.optString("txnid");
            p.method = o.optString("method");
            p.amount = o.optInt("amount");
            p.sender = o.optString("sender");
            User by = findUser(o.optString("used_by"));
            p.usedBy = by == null ? 0 : by.id;
            payments.add(p);
        }
        JSONArray hs = seed.optJSONArray("history");
        for (int i = 0; hs != null && i < hs.length(); i++) {
            JSONObject o = hs.optJSONObject(i);
            User u = findUser(o.optString("username"));
            addHistory(u, o.optString("type"), o.optString("txnid"), o.optInt("amount"), o.optString("status"),
                    o.optString("method"), o.optString("mobilenumber"), ago(o));
        }
        notice = seed.optString("notice");
        JSONObject pay = seed.optJSONObject("payment");
        paymentInfo = new JSONObject();
        for (String k : keys(pay)) {
            Http.put(paymentInfo, k, url(pay.optString(k)));
        }
        supportNumber = seed.optString("support_number");
        referMessage = seed.optString("refer_message");
        developerHtml = seed.optString("developer_html");
        JSONObject app = seed.optJSONObject("app");
        appVersion = app.optString("version");
        appChanges = app.optString("changes");
        maintenance = app.optBoolean("maintenance");
        maintenanceMessage = app.optString("maintenance_message");
        JSONObject w = seed.optJSONObject("withdraw");
        minWithdraw = w.optInt("minimum");
        dailyWithdrawLimit = w.optInt("daily_limit");
    }

    private Match match(JSONObject o, int k) {
        Match m = new Match();
        m.matchno = o.optInt("matchno") + k;
        m.gameType = o.optString("game_type");
        Game g = game(m.gameType);
        m.typeId = g == null ? 0 : g.typeId;
        m.title = o.optString("title") + (o.has("repeat") ? " #" + m.matchno : "");
        m.map = o.optString("map");
        m.version = o.optString("version", "Mobile");
        m.entryType = o.optString("entrytype", "Paid");
        JSONArray types = o.optJSONArray("matchtypes");
        m.matchType = types != null ? types.optString(k % types.length()) : o.optString("matchtype", "Solo");
        m.fee = o.optInt("fee");
        m.perKill = o.optInt("perkill");
        m.winPrize = o.optInt("winprize");
        m.limit = o.optInt("limit");
        m.registrationOpen = o.optBoolean("registration_open", true);
        m.finished = o.has("days_ago") || o.has("hours_ago") || o.has("minutes_ago");
        m.start = m.finished ? ago(o)
                : now() + (o.optLong("starts_in_minutes") + k * o.optLong("step_minutes", 60)) * MINUTE;
        m.roomId = o.optString("room_id");
        m.roomPassword = o.optString("room_password");
        m.prizeDetails = o.optString("prize_details",
                "Winner: " + m.winPrize + " TK\nPer kill: " + m.perKill + " TK");
        JSONArray ps = o.optJSONArray("participants");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            User u = findUser(p.optString("username"));
            Participant part = participant(u, p.optString("player_name"));
            part.kills = p.optInt("kills");
            part.won = p.optInt("won");
            part.winner = p.optBoolean("winner", part.won > 0);
            m.participants.add(part);
        }
        return m;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    static Participant participant(User u, String playerName) {
        Participant p = new Participant();
        p.userId = u == null ? 0 : u.id;
        p.username = u == null ? "" : u.username;
        p.playerName = playerName;
        return p;
    }

    // ---- look-ups ----

    User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null || usernameOrEmail.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(usernameOrEmail) || u.email.equalsIgnoreCase(usernameOrEmail)) {
                return u;
            }
        }
        return null;
    }

    User userNamed(String username) {
        User u = findUser(username);
        if (u == null) {
            throw new IllegalArgumentException("No such user: " + username);
        }
        return u;
    }

    Game game(String gameType) {
        for (Game g : games) {
            if (g.gameType.equals(gameType)) {
                return g;
            }
        }
        return null;
    }

    Match matchNo(int matchno) {
        Match m = matches.get(matchno);
        if (m == null) {
            throw new IllegalArgumentException("No such match: " + matchno);
        }
        return m;
    }

    String photoUrl(User u) {
        return u.photo == null ? "" : base + "/uploads/" + u.photo;
    }

    // ---- changes ----

    HistoryRow addHistory(User u, String type, String txnid, int amount, String status, String method,
            String mobile, long time) {
        HistoryRow h = new HistoryRow();
        h.userId = u.id;
        h.type = type;
        h.txnid = txnid;
        h.amount = amount;
        h.status = status;
        h.method = method;
        h.mobile = mobile;
        h.time = time;
        history.add(h);
        return h;
    }

    String newTxnId(String prefix) {
        return prefix + (nextTxn++);
    }

    void sendMail(String to, String subject, String code, String text) {
        Mail mail = new Mail(to, subject, code, text, now());
        outbox.add(mail);
        if (mailListener != null) {
            mailListener.accept(mail);
        }
    }

    // ---- tokens ----

    /** Starts a session for the user: a new access token and refresh token. */
    JSONObject newSession(User u) {
        int session = nextSession++;
        return Http.obj("access_token", issue(u.id, session, false), "refresh_token", issue(u.id, session, true));
    }

    /** A JWT-like token: base64url(header).base64url(payload).base64url(hmac). */
    String issue(int userId, int session, boolean refresh) {
        long expires = now() + (refresh ? REFRESH_TOKEN_MILLIS : ACCESS_TOKEN_MILLIS);
        byte[] jti = new byte[8];
        RANDOM.nextBytes(jti);
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject claims = Http.obj("user_id", userId, "exp", expires / 1000, "iat", now() / 1000,
                "typ", refresh ? "refresh" : "access", "jti", hex(jti));
        String payload = b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        String token = header + "." + payload + "." + b64(hmac(tokenSecret, (header + "." + payload)
                .getBytes(StandardCharsets.UTF_8)));
        Token t = new Token();
        t.userId = userId;
        t.session = session;
        t.refresh = refresh;
        t.expires = expires;
        tokens.put(token, t);
        return token;
    }

    /** The live token of that kind, or null when unknown, ended or expired. */
    Token live(String token, boolean refresh) {
        Token t = token == null ? null : tokens.get(token.trim());
        return t != null && t.refresh == refresh && t.expires > now() ? t : null;
    }

    /** Ends every token of the user except those of the kept session (0: keep none). */
    void endSessions(int userId, int keepSession) {
        tokens.values().removeIf(t -> t.userId == userId && t.session != keepSession);
    }

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    // ---- time texts ----

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    static boolean isToday(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
                .equals(LocalDate.now(ZoneId.systemDefault()));
    }
}
