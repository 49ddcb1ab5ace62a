/*
 * Reads the user id from the middle segment of a three-part access token. getUserId applies this
 * to the token kept in preferences and turns any non-positive result into -1.
 */
package app.data;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads the user id from the payload of the JWT-like access token the server issues.
 */
public final class AuthTokenUtils {

    /**
     * Returns the payload's user_id, or 0 when the token is missing or unreadable.
     */
    public static int extractUserId(String token) {
        if (token == null) {
            return 0;
        }
        // The token must split into exactly three dot-separated parts, so "a.b" or "a.b.c.d" gives
        // 0 before any decoding.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // The payload is decoded as unpadded URL-safe Base64. Bad Base64, non-JSON text or a
            // non-numeric user_id all end in the catch and return 0.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optInt("user_id", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The user id of the stored access token, or -1 when there is none.
     */
    public static int getUserId(SharedPreferences prefs) {
        int userId = extractUserId(prefs.getString("access_token", null));
        // Both 0 and negative ids become -1, so callers test a single value for "no user".
        return userId > 0 ? userId : -1;
    }
}
