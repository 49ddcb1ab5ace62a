/*
 * Posts a paged participant query (match number, page and limit) as JSON to the participants
 * endpoint through a ParticipantApiGateway, with bearer-token, JSON content-type and API-key
 * headers. A successful HTTP reply goes through parseParticipants, which sorts it into one of
 * three outcomes on the ParticipantCallback: an error reported by the server, no participant
 * array, or a page of participants with a hasMore flag. Transport failures and exceptions while
 * building the request go to onFailure.
 */
package app.api;

import android.content.Context;

import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.Model.NativeUtils;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.network.ApiRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParticipantFetcher {
    public final ParticipantApiGateway gateway = ParticipantApiGateway.ofBaseUrl(ApiRequests.getWebsiteUrl());
    public interface ParticipantCallback {
        void onParticipants(JSONArray participants, boolean hasMore);
        void onNoParticipants();
        void onError(String error);
        void onFailure(int statusCode, String responseBody, Throwable throwable);
    }


    /**
     * The context is not used; the gateway is built from the website URL when the field is
     * initialized.
     */
    public ParticipantFetcher(Context context) {
    }

    public void fetchParticipants(int matchNo, int page, int limit, String accessToken, ParticipantCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("matchno", matchNo);
            body.put("page", page);
            body.put("limit", limit);

            gateway.request(
                    ApiEndpoint.GET_PARTICIPANTS,
                    ApiRequests.buildUrl("/get_participants.php"),
                    body,
                    body.toString(),
                    authHeaders(accessToken),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            parseParticipants(response, limit, callback);
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                            callback.onFailure(statusCode, responseBody, throwable);
                        }
                    }
            );
        } catch (Exception e) {
            // Exceptions thrown while building the body or issuing the request are reported as
            // status 0 with an empty body.
            callback.onFailure(0, "", e);
        }
    }

    public final void parseParticipants(JSONObject response, int limit, ParticipantCallback callback) {
        if (!response.optBoolean("success", false)) {
            callback.onError(response.optString("error", "Failed to fetch participants"));
            return;
        }

        JSONArray participants = response.optJSONArray("participants");
        if (participants == null) {
            callback.onNoParticipants();
            return;
        }

        // Without pagination info in the response there is nothing more to load
        boolean hasMore = false;
        // has_more wins when present; if only page is present, a full page is taken to mean more
        // exist. For limit 20, a reply with page and 20 participants gives true, and one with 15
        // gives false.
        if (response.has("has_more") || response.has("page")) {
            hasMore = response.optBoolean("has_more", participants.length() >= limit);
        }
        callback.onParticipants(participants, hasMore);
    }

    public final Map<String, String> authHeaders(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");
        // The API-Key value is computed on every call by passing the natively supplied key through
        // StringEncryptionUtil.decrypt.
        headers.put("API-Key", StringEncryptionUtil.decrypt(NativeUtils.getApiKey()));
        return headers;
    }
}
