/*
 * Sends body-less requests authenticated by an API key. The URL is the endpoint path plus a
 * normalized query, an "API-Key" header is always attached, and a JSON Content-Type is added on
 * request. Gateway results are relayed unchanged to this class's own callback type. The
 * no-argument constructor targets the website base URL; the other constructor accepts any gateway,
 * for example one used in tests.
 */
package app.api;

import app.network.ApiRequests;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ApiKeyRequester {

    public final ApiGateway gateway;

    public ApiKeyRequester() {
        this(DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl()));
    }

    public ApiKeyRequester(ApiGateway gateway) {
        this.gateway = gateway;
    }

    public interface RequestCallback {
        void onSuccess(JSONObject response);

        void onFailure(int statusCode, String responseBody, Throwable throwable);
    }

    public void request(
            ApiEndpoint endpoint,
            String query,
            boolean jsonContentType,
            RequestCallback callback) {
        // Both "a=1" and "?a=1" produce the built URL followed by "?a=1"; a null or empty query
        // adds nothing.
        String finalUrl = ApiRequests.buildUrl(endpoint.getPath()) + normalizeQuery(query);
        Map<String, String> headers = buildHeaders(ApiRequests.getApiKey(), jsonContentType);

        // The body is null and the signature body empty, because these calls carry no payload.
        gateway.request(endpoint, finalUrl, null, "", headers, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                callback.onFailure(statusCode, responseBody, throwable);
            }
        });
    }

    public void requestWithoutQuery(
            ApiEndpoint endpoint,
            boolean jsonContentType,
            RequestCallback callback) {
        request(endpoint, "", jsonContentType, callback);
    }

    /**
     * Returns a new mutable HashMap, so callers such as WithdrawSettingsService can add more
     * headers to it.
     */
    public static Map<String, String> buildHeaders(String apiKey, boolean jsonContentType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("API-Key", apiKey);
        if (jsonContentType) {
            headers.put("Content-Type", "application/json");
        }
        return headers;
    }

    /**
     * Adds a "?" only when the query lacks one.
     */
    public static String normalizeQuery(String query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        return query.startsWith("?") ? query : "?" + query;
    }
}
