/*
 * Builds header maps that start with a JSON Content-Type and then add a timestamp with a
 * signature, an API key, a bearer token, or both key and token.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

public final class HeaderFactory {
    /**
     * Header names are used as map keys exactly as written.
     */
    public static final String HEADER_API_KEY = "API-Key";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_TIMESTAMP = "X-Timestamp";
    public static final String HEADER_SIGNATURE = "X-Signature";
    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Returns a new mutable map on each call, which the other builders add to.
     */
    public static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        return headers;
    }

    public static Map<String, String> signedHeaders(String timestamp, String signature) {
        Map<String, String> headers = jsonHeaders();
        headers.put(HEADER_TIMESTAMP, timestamp);
        headers.put(HEADER_SIGNATURE, signature);
        return headers;
    }

    public static Map<String, String> apiKeyHeaders(String apiKey) {
        Map<String, String> headers = jsonHeaders();
        headers.put(HEADER_API_KEY, apiKey);
        return headers;
    }

    public static Map<String, String> bearerHeaders(String bearerToken) {
        Map<String, String> headers = jsonHeaders();
        // A null or blank token leaves out Authorization entirely; a token is sent untrimmed, so "
        // abc" becomes "Bearer  abc".
        if (bearerToken != null && !bearerToken.trim().isEmpty()) {
            headers.put(HEADER_AUTHORIZATION, "Bearer " + bearerToken);
        }
        return headers;
    }

    public static Map<String, String> apiKeyAndBearerHeaders(String apiKey, String bearerToken) {
        Map<String, String> headers = bearerHeaders(bearerToken);
        // API-Key is added after the bearer step and is stored even when the key is null.
        headers.put(HEADER_API_KEY, apiKey);
        return headers;
    }
}
