/*
 * Fetches the top users for a period and turns the reply into LeaderboardEntry objects or a
 * LeaderboardError. The caller's token is checked first, then sent with the API key through
 * AuthorizedApiClient, and the reply must carry success true before its top_users array is read.
 * Errors carry two flags the caller can act on: authRequired, for a missing token or an expired
 * session, and sessionExpired, only for a 401.
 */
package app.api;

import app.data.LeaderboardEntry;

import com.velbeto.extremetour.data.network.ApiEndpoint;
import com.velbeto.extremetour.ui.leaderboard.LeaderboardPeriod;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeaderboardRepository {

    public static final class LeaderboardError {
        public final String message;
        public final boolean authRequired;
        public final boolean sessionExpired;

        public LeaderboardError(String message, boolean authRequired, boolean sessionExpired) {
            this.message = message;
            this.authRequired = authRequired;
            this.sessionExpired = sessionExpired;
        }

        public static LeaderboardError plainError(String message) {
            return new LeaderboardError(message, false, false);
        }

        public static LeaderboardError authRequiredError(String message) {
            return new LeaderboardError(message, true, false);
        }

        /**
         * Session expiry also sets authRequired, so checking authRequired alone covers both cases.
         */
        public static LeaderboardError sessionExpiredError(String message) {
            return new LeaderboardError(message, true, true);
        }

        public boolean isAuthRequired() {
            return authRequired;
        }

        public boolean isSessionExpired() {
            return sessionExpired;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface LeaderboardCallback {
        void onSuccess(List<LeaderboardEntry> entries);

        void onError(LeaderboardError error);
    }

    public final AuthorizedApiClient authorizedClient;

    public LeaderboardRepository() {
        authorizedClient = new AuthorizedApiClient();
    }

    public void fetchLeaderboard(
            LeaderboardPeriod period,
            String token,
            LeaderboardCallback callback
    ) {
        // A blank token stops here without a request, flagged as auth required but not expired.
        if (token == null || token.trim().isEmpty()) {
            callback.onError(LeaderboardError.authRequiredError("Authentication required"));
            return;
        }

        authorizedClient.getWithTokenAndApiKey(
                ApiEndpoint.TOP_USERS,
                "period=" + period.getApiValue(),
                token,
                new AuthorizedApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A missing success field counts as false, and the error text comes
                            // from messageOr.
                            if (!response.optBoolean("success", false)) {
                                callback.onError(
                                        LeaderboardError.plainError(
                                                messageOr(response, "Failed to fetch leaderboard")
                                        )
                                );
                                return;
                            }

                            // A missing top_users array gives an empty list, not an error.
                            JSONArray arr = response.optJSONArray("top_users");
                            List<LeaderboardEntry> list = new ArrayList<>();

                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    // getJSONObject throws if an element is not an object, which
                                    // ends the whole parse with the generic parse error.
                                    JSONObject user = arr.getJSONObject(i);
                                    list.add(new LeaderboardEntry(
                                            user.optInt("rank", i + 1),
                                            user.optInt("user_id", 0),
                                            user.optString("username", "Unknown"),
                                            user.optInt("amount_won", 0),
                                            user.optInt("total_kill", 0),
                                            user.optInt("matches_played", 0),
                                            user.optString("profile_photo_url", ""),
                                            user.optBoolean("is_current_user", false)
                                    ));
                                }
                            }

                            callback.onSuccess(list);
                        } catch (Exception e) {
                            callback.onError(LeaderboardError.plainError("Error parsing leaderboard"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable error) {
                        // Only 401 sets sessionExpired; other statuses such as 403 become plain
                        // errors.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            callback.onError(
                                    LeaderboardError.sessionExpiredError("Session expired. Please login again.")
                            );
                            return;
                        }

                        // The throwable's message is preferred over the body. For example, no
                        // throwable and an empty body give the network fallback.
                        String message = error != null ? error.getMessage() : responseBody;
                        if (message == null || message.trim().isEmpty()) {
                            message = "Network error. Please try again.";
                        }
                        callback.onError(LeaderboardError.plainError(message));
                    }
                }
        );
    }

    public static String messageOr(JSONObject json, String fallback) {
        // Tries message, then error, treating whitespace-only text as empty, e.g. {"message":"
        // ","error":"Bad period"} gives "Bad period". The chosen text is returned untrimmed.
        String message = json.optString("message", "");
        if (message.trim().isEmpty()) {
            message = json.optString("error", "");
        }
        return message.trim().isEmpty() ? fallback : message;
    }
}
