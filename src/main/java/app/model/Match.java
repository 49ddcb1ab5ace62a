/*
 * Maps one JSON object from the match list onto an immutable Match: fromJson reads each server key
 * with a typed getter and passes the values to the constructor in its fixed order, and everything
 * after that only reads the public fields.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the match list, as /get_matches_new.php sends it.
 */
public final class Match {
    public final int matchNo;
    public final String title;
    public final String map;
    public final String version;
    public final String entryType;
    public final String date;
    public final String time;
    /**
     * Read from start_time as a plain number with no unit conversion; 0 when the key is absent.
     */
    public final long startMillis;
    public final int entryFee;
    public final int perKill;
    public final int winPrize;
    public final int maxSpots;
    /**
     * Read from the joined key, while maxSpots comes from limit_players.
     */
    public final int progressCount;
    public final int gameType;
    public final boolean registrationOpen;
    public final String prizeDetails;
    public final String status;
    public final String roomId;
    public final String password;

    /**
     * Eight int or long parameters run in a row, so swapping two of them compiles without error;
     * fromJson is where this order has to be kept right.
     */
    public Match(int matchNo, String title, String map, String version, String entryType, String date,
                 String time, long startMillis, int entryFee, int perKill, int winPrize, int maxSpots,
                 int progressCount, int gameType, boolean registrationOpen, String prizeDetails,
                 String status, String roomId, String password) {
        this.matchNo = matchNo;
        this.title = title;
        this.map = map;
        this.version = version;
        this.entryType = entryType;
        this.date = date;
        this.time = time;
        this.startMillis = startMillis;
        this.entryFee = entryFee;
        this.perKill = perKill;
        this.winPrize = winPrize;
        this.maxSpots = maxSpots;
        this.progressCount = progressCount;
        this.gameType = gameType;
        this.registrationOpen = registrationOpen;
        this.prizeDetails = prizeDetails;
        this.status = status;
        this.roomId = roomId;
        this.password = password;
    }

    /**
     * matchno is required, as it is the list's stable id; room_id and room_password are "" until
     * the server sends them.
     */
    public static Match fromJson(JSONObject json) throws JSONException {
        // getInt throws JSONException when matchno is absent or not numeric, failing the whole
        // row; every other key uses an opt getter, so an absent one gives "", 0 or false instead.
        return new Match(
                json.getInt("matchno"),
                json.optString("matchtitle"),
                json.optString("map"),
                json.optString("version"),
                json.optString("entrytype"),
                json.optString("date"),
                json.optString("time"),
                json.optLong("start_time"),
                json.optInt("matchentryfee"),
                json.optInt("perkill"),
                json.optInt("winprize"),
                json.optInt("limit_players"),
                json.optInt("joined"),
                json.optInt("game_type"),
                json.optBoolean("registration_open"),
                json.optString("prize_details"),
                json.optString("status"),
                json.optString("room_id"),
                json.optString("room_password"));
    }
}
