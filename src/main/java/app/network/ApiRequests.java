/*
 * Builds full URLs and signed headers from the decrypted API key and base URL. Neither value is
 * cached, so each call decrypts again.
 */
package app.network;

import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.Model.NativeUtils;

import java.util.Map;

public final class ApiRequests {

    public static String getApiKey() {
        return StringEncryptionUtil.decrypt(NativeUtils.getApiKey());
    }

    public static String getWebsiteUrl() {
        return StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
    }

    public static Map<String, String> createSignedHeaders(String endpoint, String bodyJson) {
        // The millisecond timestamp is part of the signed payload, so two calls with the same body
        // give different signatures.
        String timestamp = String.valueOf(System.currentTimeMillis());
        return buildHeaders(endpoint, bodyJson, timestamp, getApiKey());
    }

    public static Map<String, String> buildHeaders(String endpoint, String bodyJson, String timestamp, String apiKey) {
        return RequestHeaders.signedHeaders(endpoint, bodyJson, timestamp, apiKey);
    }

    public static String signBody(String data, String key) {
        return HmacSigner.hmacSha256Base64(data, key);
    }

    public static SignedRequestData createRequest(String endpoint, String bodyJson) {
        // The body kept here is the exact string that was signed; sending any other serialization
        // of it would not match the signature.
        return new SignedRequestData(bodyJson, createSignedHeaders(endpoint, bodyJson));
    }

    public static String buildUrl(String endpoint) {
        return getWebsiteUrl() + endpoint;
    }
}
