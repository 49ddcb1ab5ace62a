// Stand-in for the app's backend (used by the tests and the start command): home and match
// endpoints - notice, banners, game cards, support number, match counts, match lists, one match,
// joining, rules, participants, results and the leaderboard.
package stubserver;

import static stubserver.Http.fail;
import static stubserver.Http.obj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class Matches {
    private Matches() {
    }

    static final String ALREADY_JOINED = "Already joined";

    /** GET /get_notice.php */
    static JSONObject notice(State s, Http.Req r) {
        return obj("success", true, "notice_text", s.notice);
    }

    /** GET /get_banners.php. */
    static JSONObject banners(State s, Http.Req r) {
        return obj("success", true, "banners", s.banners);
    }

    /** GET /get_game_cards.php. */
    static JSONObject gameCards(State s, Http.Req r) {
        List<State.Game> games = new ArrayList<>(s.games);
        games.sort(Comparator.comparingInt(g -> g.sortOrder));
        JSONArray out = new JSONArray();
        for (State.Game g : games) {
            out.put(obj("id", g.id, "game_title", g.title, "badge_text", g.badge,
                    "image_url", s.base + "/images/" + g.gameType + ".png", "game_type", g.gameType,
                    "section", g.section, "toolbar_title", g.toolbarTitle, "sort_order", g.sortOrder,
                    "type_id", g.typeId, "is_visible", g.visible ? 1 : 0));
        }
        return obj("status", true, "games", out);
    }

    /** GET /get_support.php. */
    static JSONObject support(State s, Http.Req r) {
        return obj("success", true, "support", new JSONArray().put(obj("support_number", s.supportNumber)));
    }

    /** GET /get_total_match_count_new.php: upcoming matches per game type. */
    static JSONObject matchCounts(State s, Http.Req r) {
        JSONObject counts = new JSONObject();
        for (State.Game g : s.games) {
            int n = 0;
            for (State.Match m : s.matches.values()) {
                if (!m.finished && m.gameType.equals(g.gameType)) {
                    n++;
                }
            }
            Http.put(counts, g.gameType, n);
        }
        return obj("status", true, "matches", counts);
    }

    /** GET /get_matches_new.php?gametype=&page=&limit=: upcoming matches of one type, soonest first. */
    static JSONObject matches(State s, Http.Req r) {
        String type = r.required("gametype");
        List<State.Match> list = new ArrayList<>();
        for (State.Match m : s.matches.values()) {
            if (!m.finished && m.gameType.equals(type)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((State.Match m) -> m.start).thenComparingInt(m -> m.matchno));
        return page(r, list, "matches", m -> matchJson(s, m, r.user));
    }

    /** GET /get_my_matches.php?page=&limit=: matches the caller joined, newest first. */
    static JSONObject myMatches(State s, Http.Req r) {
        List<State.Match> list = new ArrayList<>();
        for (State.Match m : s.matches.values()) {
            if (m.joinedBy(r.user.id)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((State.Match m) -> -m.start));
        return page(r, list, "matches", m -> matchJson(s, m, r.user));
    }

    static JSONObject matchJson(State s, State.Match m, State.User caller) {
        boolean joined = caller != null && m.joinedBy(caller.id);
        String status = joined ? ALREADY_JOINED
                : m.finished ? "Finished"
                : !m.registrationOpen ? "Registration closed"
                : m.participants.size() >= m.limit ? "Full" : "Open";
        boolean room = joined && !m.roomId.isEmpty();
        return obj("matchno", m.matchno, "matchtitle", m.title, "map", m.map, "version", m.version,
                "entrytype", m.entryType, "matchtype", m.matchType, "date", State.date(m.start),
                "time", State.time(m.start), "start_time", m.start, "matchentryfee", m.fee,
                "perkill", m.perKill, "winprize", m.winPrize, "limit_players", m.limit,
                "joined", m.participants.size(), "game_type", m.typeId,
                "registration_open", m.registrationOpen && !m.finished, "prize_details", m.prizeDetails,
                "status", status, "room_id", room ? m.roomId : "", "room_password", room ? m.roomPassword : "");
    }

    /** GET /get_single_match.php?matchno=&gametype=<type id>. */
    static JSONObject singleMatch(State s, Http.Req r) {
        State.Match m = s.matches.get(r.integer("matchno", -1));
        int typeId = r.integer("gametype", -1);
        if (m == null || (typeId >= 0 && typeId != m.typeId)) {
            return obj("success", false, "error", "Match not found");
        }
        return obj("success", true, "match", obj("matchno", m.matchno, "matchtitle", m.title,
                "matchentryfee", m.fee, "winprize", m.winPrize, "perkill", m.perKill,
                "joined", m.participants.size(), "limit_players", m.limit, "matchtype", m.matchType,
                "time", State.time(m.start), "date", State.date(m.start),
                "whatsapplink", s.base + "/help/group-" + m.matchno));
    }

    /** POST /new_match_join.php {matchno, player_names[]}: pays fee x players from the balance. */
    static JSONObject join(State s, Http.Req r) {
        State.User u = r.user;
        State.Match m = s.matches.get(r.integer("matchno", -1));
        if (m == null) {
            throw joinFail(404, "MATCH_NOT_FOUND", "This match does not exist.");
        }
        if (m.finished || !m.registrationOpen) {
            throw joinFail(400, "REGISTRATION_CLOSED", "Registration for this match is closed.");
        }
        if (m.joinedBy(u.id)) {
            throw joinFail(409, "ALREADY_JOINED", "You have already joined this match.");
        }
        List<String> names = new ArrayList<>();
        JSONArray given = r.array("player_names");
        for (int i = 0; given != null && i < given.length(); i++) {
            String name = given.optString(i, "").trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        int team = teamSize(m.matchType);
        int n = names.size();
        if ((n != 1 && n != 2 && n != 4) || n > team) {
            throw joinFail(400, "INVALID_PLAYERS", "A " + m.matchType + " match takes "
                    + (team == 1 ? "1 player name." : team == 2 ? "1 or 2 player names." : "1, 2 or 4 player names."));
        }
        if (m.participants.size() + n > m.limit) {
            int left = Math.max(0, m.limit - m.participants.size());
            throw joinFail(409, "MATCH_FULL", "Not enough places left in this match (" + left + " left).");
        }
        int cost = m.fee * n;
        if (u.balance < cost) {
            throw joinFail(400, "INSUFFICIENT_BALANCE",
                    "Your balance is " + u.balance + " TK but joining costs " + cost + " TK.");
        }
        u.balance -= cost;
        u.paid += cost;
        u.totalPlayed++;
        u.transactions++;
        for (String name : names) {
            m.participants.add(State.participant(u, name));
        }
        String txnid = s.newTxnId("ME");
        s.addHistory(u, "MatchEntry", txnid, cost, "Success", "Match #" + m.matchno, "", State.now());
        return obj("success", true, "message", "You have joined " + m.title + ".", "matchno", m.matchno,
                "txnid", txnid, "amount", cost, "balance", u.balance);
    }

    private static Http.Fail joinFail(int status, String code, String message) {
        return new Http.Fail(status, obj("success", false, "error", code, "message", message));
    }

    static int teamSize(String matchType) {
        switch (matchType.toLowerCase(Locale.ROOT)) {
            case "squad":
                return 4;
            case "duo":
                return 2;
            default:
                return 1;
        }
    }

    /** POST /get_rules_new.php {game_type}. */
    static JSONObject rules(State s, Http.Req r) {
        JSONArray rules = s.rules.get(r.required("game_type"));
        if (rules == null || rules.length() == 0) {
            return obj("success", false, "error", "No rules found for this game");
        }
        return obj("success", true, "rules", rules);
    }

    /** POST /get_participants.php {matchno, page, limit}: only for a caller who joined. */
    static JSONObject participants(State s, Http.Req r) {
        State.Match m = s.matches.get(r.integer("matchno", -1));
        if (m == null) {
            throw fail(404, "Match not found");
        }
        if (!m.joinedBy(r.user.id)) {
            throw fail(403, "Join this match to see its participants.");
        }
        return page(r, m.participants, "participants", p -> participantJson(m, p, false));
    }

    static JSONObject participantJson(State.Match m, State.Participant p, boolean withWinner) {
        JSONObject o = obj("player_name", p.playerName, "user_id", p.userId,
                "status", !m.finished ? "Joined" : p.winner ? "Winner" : "Played",
                "wonamount", p.won, "totalkill", p.kills);
        if (withWinner) {
            Http.put(o, "winner", p.winner ? 1 : 0);
        }
        return o;
    }

    /** GET /get_results_new.php?page=&limit=: finished matches, newest first. */
    static JSONObject results(State s, Http.Req r) {
        List<State.Match> list = new ArrayList<>();
        for (State.Match m : s.matches.values()) {
            if (m.finished) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((State.Match m) -> -m.start));
        return page(r, list, "results", m -> obj("matchno", m.matchno, "matchtitle", m.title,
                "date", State.date(m.start), "time", State.time(m.start), "winprize", m.winPrize,
                "perkill", m.perKill, "entryfee", m.fee, "map", m.map, "matchtype", m.matchType,
                "game_type", m.typeId));
    }

    /** GET /show_result.php?matchno=: winners and all participants of a finished match. */
    static JSONObject showResult(State s, Http.Req r) {
        State.Match m = s.matches.get(r.integer("matchno", -1));
        if (m == null) {
            return obj("success", false, "error", "Match not found");
        }
        if (!m.finished) {
            return obj("success", false, "error", "The result of this match is not published yet.");
        }
        List<State.Participant> ranked = new ArrayList<>(m.participants);
        ranked.sort(Comparator.comparingInt((State.Participant p) -> -p.won).thenComparingInt(p -> -p.kills));
        JSONArray winners = new JSONArray();
        JSONArray all = new JSONArray();
        for (State.Participant p : ranked) {
            if (p.winner) {
                winners.put(participantJson(m, p, false));
            }
            all.put(participantJson(m, p, true));
        }
        return obj("success", true, "matchno", m.matchno, "winners", winners, "allParticipants", all);
    }

    /** GET /topusers.php?period=daily|weekly|monthly: ranked by amount won in the period. */
    static JSONObject topUsers(State s, Http.Req r) {
        String period = r.str("period").toLowerCase(Locale.ROOT);
        int days = period.equals("daily") ? 1 : period.equals("weekly") ? 7 : period.equals("monthly") ? 30 : 0;
        if (days == 0) {
            throw fail(400, "period must be daily, weekly or monthly");
        }
        long since = State.now() - days * State.DAY;
        Map<Integer, int[]> totals = new LinkedHashMap<>(); // user id -> {won, kills, matches}
        for (State.Match m : s.matches.values()) {
            if (!m.finished || m.start < since) {
                continue;
            }
            Set<Integer> counted = new HashSet<>();
            for (State.Participant p : m.participants) {
                if (!s.users.containsKey(p.userId)) {
                    continue;
                }
                int[] t = totals.computeIfAbsent(p.userId, k -> new int[3]);
                t[0] += p.won;
                t[1] += p.kills;
                if (counted.add(p.userId)) {
                    t[2]++;
                }
            }
        }
        List<Integer> ids = new ArrayList<>(totals.keySet());
        ids.sort(Comparator.comparingInt((Integer id) -> -totals.get(id)[0])
                .thenComparingInt(id -> -totals.get(id)[1])
                .thenComparing(id -> s.users.get(id).username));
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            State.User u = s.users.get(ids.get(i));
            int[] t = totals.get(u.id);
            out.put(obj("rank", i + 1, "user_id", u.id, "username", u.username, "amount_won", t[0],
                    "total_kill", t[1], "matches_played", t[2], "profile_photo_url", s.photoUrl(u),
                    "is_current_user", u.id == r.user.id));
        }
        return obj("success", true, "period", period, "top_users", out);
    }

    interface ToJson<T> {
        JSONObject apply(T item);
    }

    /** One page (page from 1, default limit 20) of a list, with has_more. */
    static <T> JSONObject page(Http.Req r, List<T> list, String key, ToJson<T> toJson) {
        int page = Math.max(1, r.integer("page", 1));
        int limit = Math.min(100, Math.max(1, r.integer("limit", 20)));
        JSONArray out = new JSONArray();
        int from = (page - 1) * limit;
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            out.put(toJson.apply(list.get(i)));
        }
        return obj("success", true, key, out, "page", page, "limit", limit, "total", list.size(),
                "has_more", from + limit < list.size());
    }
}
