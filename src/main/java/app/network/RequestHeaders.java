/*
 * Passes header building through to HeaderFactory, and adds header copying and request signing.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

public final class RequestHeaders {

    public static Map<String, String> defaultHeaders() {
        return HeaderFactory.jsonHeaders();
    }

    public static Map<String, String> apiKeyHeaders(String apiKey) {
        return HeaderFactory.apiKeyHeaders(apiKey);
    }

    public static Map<String, String> bearerHeaders(String bearerToken) {
        return HeaderFactory.bearerHeaders(bearerToken);
    }

    public static Map<String, String> apiKeyAndBearerHeaders(String apiKey, String bearerToken) {
        return HeaderFactory.apiKeyAndBearerHeaders(apiKey, bearerToken);
    }

    public static Map<String, String> copyHeaders(Map<String, String> headers) {
        // Always returns a new mutable HashMap, empty for null input, so callers can edit it
        // without touching the source.
        return headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    public static Map<String, String> signedHeaders(
            String endpoint,
            String bodyJson,
            String timestamp,
            String apiKey
    ) {
        // The argument order differs from this method's: signRequest takes the timestamp before
        // the body. The resulting headers hold Content-Type, timestamp and signature, but not the
        // key.
        String signature = HmacSigner.signRequest(endpoint, timestamp, bodyJson, apiKey);
        return HeaderFactory.signedHeaders(timestamp, signature);
    }
}
