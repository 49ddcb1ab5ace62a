/*
 * Computes Base64-encoded HMAC-SHA256 signatures, using the API key as the secret.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner {
    public static final String ALGORITHM = "HmacSHA256";

    public static String signRequest(String endpoint, String timestamp, String bodyJson, String apiKey) {
        // The parts are joined without separators, and a null body counts as empty: "/me.php",
        // "123" and "{}" sign "/me.php123{}".
        String payload = endpoint + timestamp + (bodyJson == null ? "" : bodyJson);
        return hmacSha256Base64(payload, apiKey);
    }

    public static String hmacSha256Base64(String data, String secret) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(raw);
        } catch (Exception e) {
            return "";
        }
    }
}
