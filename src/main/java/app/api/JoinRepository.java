/*
 * Loads one match's details and joins a match, turning each outcome into data or a JoinError. A
 * JoinError carries a title, a message, an emoji icon and whether the screen should close. Match
 * details go through one gateway with an API key header, and joins go through another with the
 * stored bearer token. A join failure with no HTTP status starts a refresh of the user's matches
 * and of the wallet, and the error is reported only after both refreshes answer. refreshAll
 * cancels the three request kinds by their endpoint path tags and asks the wallet to refresh.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.data.WalletEntity;
import app.network.ApiRequests;
import app.network.HeaderFactory;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JoinRepository {

    public static final String TAG = "JoinRepository";
    public static final String PREFS_NAME = "MyAppPrefs";

    public interface JoinCallback<T> {
        void onSuccess(T data);

        void onError(JoinError error);
    }

    /**
     * finishScreen is true only when a match reply carries no match data.
     */
    public static final class JoinError {
        public final String title;
        public final String message;
        public final String icon;
        public final boolean finishScreen;

        public JoinError(String title, String message, String icon, boolean finishScreen) {
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.finishScreen = finishScreen;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isFinishScreen() {
            return finishScreen;
        }
    }

    public static final class SingleMatchDetails {
        public final String title;
        public final int entryFee;
        public final int winPrize;
        public final int joinedPeople;
        public final int limitPlayers;
        public final int spotsLeft;
        public final String matchType;
        public final String time;
        public final String date;
        public final String whatsAppLink;

        public SingleMatchDetails(
                String title,
                int entryFee,
                int winPrize,
                int joinedPeople,
                int limitPlayers,
                String matchType,
                String time,
                String date,
                String whatsAppLink) {
            this.title = title;
            this.entryFee = entryFee;
            this.winPrize = winPrize;
            this.joinedPeople = joinedPeople;
            this.limitPlayers = limitPlayers;
            // Worked out once and not clamped, e.g. a limit of 100 with 87 joined gives 13, while
            // more joined than the limit gives a negative value.
            this.spotsLeft = limitPlayers - joinedPeople;
            this.matchType = matchType;
            this.time = time;
            this.date = date;
            this.whatsAppLink = whatsAppLink;
        }

        /**
         * getString and getInt throw on a missing key or a value that cannot be read as that type,
         * and fetchMatch reports this as a Parse Error.
         */
        public static SingleMatchDetails fromJson(JSONObject match) throws Exception {
            return new SingleMatchDetails(
                    match.getString("matchtitle"),
                    match.getInt("matchentryfee"),
                    match.getInt("winprize"),
                    match.getInt("joined"),
                    match.getInt("limit_players"),
                    match.getString("matchtype"),
                    match.getString("time"),
                    match.getString("date"),
                    match.getString("whatsapplink")
            );
        }

        public String getTitle() { return title; }
        public int getEntryFee() { return entryFee; }
        public int getWinPrize() { return winPrize; }
        public int getSpotsLeft() { return spotsLeft; }
        public String getMatchType() { return matchType; }
        public String getTime() { return time; }
        public String getDate() { return date; }
        public String getWhatsAppLink() { return whatsAppLink; }
    }

    public static final class PlayerListResult {
        public final ArrayList<String> playerList;

        public PlayerListResult(ArrayList<String> playerList) {
            this.playerList = playerList;
        }

        public ArrayList<String> getPlayerList() {
            return playerList;
        }
    }

    public final SharedPreferences prefs;
    public final JoinApiGateway singleMatchGateway;
    public final JoinApiGateway joinGateway;
    public final AuthorizedApiClient authorizedClient;
    public final WalletApi walletApi;

    /**
     * Both gateways use the website base URL, and the wallet API gets the application context.
     */
    public JoinRepository(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        singleMatchGateway = JoinApiGateway.ofBaseUrl(ApiRequests.getWebsiteUrl());
        joinGateway = JoinApiGateway.ofBaseUrl(ApiRequests.getWebsiteUrl());
        authorizedClient = new AuthorizedApiClient();
        walletApi = new WalletApi(appContext);
    }

    public void refreshAll() {
        singleMatchGateway.cancel(ApiEndpoint.GET_SINGLE_MATCH.getPath());
        joinGateway.cancel(ApiEndpoint.NEW_MATCH_JOIN.getPath());
        authorizedClient.cancel(ApiEndpoint.GET_MY_MATCHES.getPath());
        walletApi.refresh();
    }

    public void fetchMatch(int matchNo, int gameType, JoinCallback<SingleMatchDetails> callback) {
        // The numbers go straight into the query, e.g. match 12 of type 3 adds
        // ?matchno=12&gametype=3.
        String url = ApiRequests.buildUrl("/get_single_match.php")
                + "?matchno=" + matchNo
                + "&gametype=" + gameType;
        Map<String, String> headers = new HashMap<>();
        headers.put("API-Key", ApiRequests.getApiKey());
        // No body is sent; the request carries only the query string and the API-Key header.
        singleMatchGateway.request(ApiEndpoint.GET_SINGLE_MATCH, url, null, "", headers, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A match object wins over an error field. Both no-match outcomes set
                    // finishScreen, whereas parse and network failures leave the screen open.
                    if (response.has("match")) {
                        callback.onSuccess(SingleMatchDetails.fromJson(response.getJSONObject("match")));
                    } else if (response.has("error")) {
                        callback.onError(new JoinError("Match Error", response.getString("error"), "⚠️", true));
                    } else {
                        callback.onError(new JoinError("Match Error", "Match details are unavailable.", "⚠️", true));
                    }
                } catch (Exception exception) {
                    callback.onError(new JoinError("Parse Error", "Error parsing match details. Please try again.", "⚠️", false));
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                // Every transport failure, whatever its status, gives the same connection message
                // and keeps the screen open.
                callback.onError(new JoinError("Fetch Error", "Error fetching match details. Please check your connection.", "📶", false));
            }
        });
    }

    public void joinMatch(int matchNo, List<String> playerNames, JoinCallback<PlayerListResult> callback) {
        String token = prefs.getString("access_token", null);
        // A missing or blank token fails before any request.
        if (token == null || token.trim().isEmpty()) {
            callback.onError(new JoinError("Authentication Required", "Please login to continue.", "🔐", false));
            return;
        }

        JSONObject body = new JSONObject();
        // JSONObject.put declares JSONException, which is reported as a Request Error with no
        // request sent.
        try {
            JSONArray names = new JSONArray();
            // Names are trimmed, and blanks and nulls are dropped, e.g. [" Ann ", "", null, "Bo"]
            // sends ["Ann", "Bo"].
            for (String name : playerNames) {
                if (name != null && !name.trim().isEmpty()) {
                    names.put(name.trim());
                }
            }
            body.put("matchno", matchNo);
            body.put("player_names", names);
        } catch (Exception exception) {
            callback.onError(new JoinError("Request Error", "Request error", "⚠️", false));
            return;
        }

        joinGateway.request(ApiEndpoint.NEW_MATCH_JOIN, ApiRequests.buildUrl("/new_match_join.php"), body, body.toString(), HeaderFactory.bearerHeaders(token), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Join response received");
                try {
                    // Any message field counts as success, whatever its value, and the result
                    // holds a copy of the caller's list.
                    if (response.has("message")) {
                        callback.onSuccess(new PlayerListResult(new ArrayList<>(playerNames)));
                    } else if (response.has("error")) {
                        callback.onError(new JoinError("Error", response.getString("error"), "⚠️", false));
                    } else {
                        callback.onError(new JoinError("Unknown Error", "Something went wrong. Please try again.", "⚠️", false));
                    }
                } catch (Exception exception) {
                    // Reached if the error field cannot be read as a string, or if a callback
                    // throws.
                    callback.onError(new JoinError("Parsing Error", "Error parsing server response. Please try again.", "⚠️", false));
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                JoinError joinError = toJoinError(statusCode, responseBody, error);
                // Status 0 or below goes through refreshAfterAmbiguousJoin, while any real status
                // is reported at once.
                if (statusCode <= 0) {
                    refreshAfterAmbiguousJoin(token, joinError, callback);
                } else {
                    callback.onError(joinError);
                }
            }
        });
    }

    public final JoinError toJoinError(int statusCode, String responseBody, Throwable error) {
        // Checks run in order: no status first, then 401, then the body's error code.
        if (statusCode <= 0) {
            Log.e(TAG, "Network Error: " + (error != null ? error.getMessage() : ""));
            return new JoinError("Network Error", "Please check your connection and try again.", "📶", false);
        }
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new JoinError("Session Expired", "Your session has expired. Please login again.", "🔒", false);
        }

        // For example, a 402 with body {"error":"MATCH_FULL","message":"No spots"} gives Match
        // Full, No spots and 🚫. An unknown or missing code keeps the server message under the
        // title Error, and a body that is not JSON gives the generic text.
        try {
            JSONObject json = new JSONObject(responseBody);
            String errorCode = json.optString("error", "");
            String serverMessage = json.optString("message", "Unknown error occurred");
            switch (errorCode) {
                case "INSUFFICIENT_BALANCE":
                    return new JoinError("Low Balance", serverMessage, "💰", false);
                case "ALREADY_JOINED":
                    return new JoinError("Already Joined", serverMessage, "⚠️", false);
                case "MATCH_FULL":
                    return new JoinError("Match Full", serverMessage, "🚫", false);
                case "WALLET_ERROR":
                    return new JoinError("Wallet Error", serverMessage, "❌", false);
                default:
                    return new JoinError("Error", serverMessage, "⚠️", false);
            }
        } catch (Exception exception) {
            return new JoinError("Error", "Server returned an unexpected error. Please try again.", "⚠️", false);
        } finally {
            // Runs for every status that reaches the try, whether parsing succeeds or not, but not
            // for status 0 or 401, which return earlier.
            Log.e(TAG, "HTTP " + statusCode + " during join request");
        }
    }

    // A join without an HTTP status may still have gone through, so matches and wallet are
    // refreshed before the original error is reported.
    public final void refreshAfterAmbiguousJoin(
            String token,
            JoinError originalError,
            JoinCallback<PlayerListResult> callback) {
        // Without a token neither refresh can be sent, so the error is reported directly.
        if (token == null || token.trim().isEmpty()) {
            callback.onError(originalError);
            return;
        }

        // One count per refresh. Each callback of both calls decrements exactly once, so the error
        // is reported once, after whichever refresh answers last. The atomic counter keeps this
        // correct if the two callbacks arrive on different threads.
        AtomicInteger refreshesInFlight = new AtomicInteger(2);
        Runnable completeIfLast = () -> {
            if (refreshesInFlight.decrementAndGet() == 0) {
                callback.onError(originalError);
            }
        };

        // Asks for the first page of ten matches; the reply itself is not read here.
        authorizedClient.getWithToken(
                ApiEndpoint.GET_MY_MATCHES,
                "?page=1&limit=10",
                token,
                new AuthorizedApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        completeIfLast.run();
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable error) {
                        Log.e(TAG, "Post-join my-matches refresh failed after ambiguous join response");
                        completeIfLast.run();
                    }
                }
        );

        // All four wallet outcomes count as finished, including not found and auth required.
        walletApi.fetchWallet(new WalletApi.WalletCallback() {
            @Override
            public void onSuccess(WalletEntity wallet) {
                completeIfLast.run();
            }

            @Override
            public void onNotFound() {
                completeIfLast.run();
            }

            @Override
            public void onError(WalletApi.WalletError error) {
                Log.e(TAG, "Post-join wallet refresh failed after ambiguous join response");
                completeIfLast.run();
            }

            @Override
            public void onAuthRequired() {
                completeIfLast.run();
            }
        });
    }
}
