/*
 * Keeps the server's copy of this device's info in step for each user without resending it every
 * time. The device info JSON is hashed with SHA-256 and compared with the digest and time stored
 * under keys built from the user id in the token. syncFingerprint sends only when the digest
 * differs or the last recorded sync is more than a day old, and it stores the new pair only after
 * the server confirms. recordFingerprint stores the current pair without sending, so a sync within
 * the next day is skipped.
 */
package app.api;

import app.data.AuthTokenUtils;
import app.data.DeviceInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class FingerprintSyncManager {

    public static final String SYNC_TAG = "FingerprintSync";
    public static final String PREFS_NAME = "MyAppPrefs";
    public static final String DIGEST_KEY_PREFIX = "fingerprint_digest_user_";
    public static final String SYNCED_AT_KEY_PREFIX = "fingerprint_synced_at_user_";
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    public final Context context;
    public final SharedPreferences prefs;
    public final SignedApiClient apiClient;

    public FingerprintSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiClient = new SignedApiClient();
    }

    public void recordFingerprint(String token) {
        int userId = AuthTokenUtils.extractUserId(token);
        // A non-positive id is treated as no user, so nothing is stored.
        if (userId <= 0) {
            return;
        }

        JSONObject payload = DeviceInfo.get(context).toJson();
        String digest = sha256Hex(payload.toString());
        prefs.edit()
                .putString(digestKey(userId), digest)
                .putLong(syncedAtKey(userId), System.currentTimeMillis())
                .apply();
    }

    public void syncFingerprint(String token) {
        int userId = AuthTokenUtils.extractUserId(token);
        if (userId <= 0) {
            Log.d(SYNC_TAG, "Skipping sync: missing user id");
            return;
        }

        JSONObject payload = DeviceInfo.get(context).toJson();
        String digest = sha256Hex(payload.toString());
        String digestKey = digestKey(userId);
        String syncedAtKey = syncedAtKey(userId);
        String lastDigest = prefs.getString(digestKey, "");
        // The defaults mean never synced: an empty digest never matches a 64-character hex digest,
        // and a time of 0 puts now minus it far above MAX_AGE_MS.
        long lastSyncedAt = prefs.getLong(syncedAtKey, 0L);
        long now = System.currentTimeMillis();
        boolean unchanged = digest.equals(lastDigest);
        // For example, the same digest recorded 10 hours ago is skipped, but one recorded 25 hours
        // ago is sent again.
        boolean fresh = now - lastSyncedAt <= MAX_AGE_MS;

        if (unchanged && fresh) {
            Log.d(SYNC_TAG, "Skipping sync: unchanged and fresh");
            return;
        }

        apiClient.sendWithToken(ApiEndpoint.DEVICE_FINGERPRINT, payload, token, new SignedApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                boolean stored = response.optBoolean("fingerprint_stored", false);
                boolean success = response.optBoolean("success", false);
                // Only a reply with both flags true updates the stored pair. Otherwise the old
                // values stay, so the next call sends again. The stored time is when the reply
                // arrived.
                if (success && stored) {
                    prefs.edit()
                            .putString(digestKey, digest)
                            .putLong(syncedAtKey, System.currentTimeMillis())
                            .apply();
                }
                Log.d(SYNC_TAG, "Fingerprint sync success stored=" + stored);
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable error) {
                Log.w(SYNC_TAG, "Fingerprint sync failed status=" + statusCode);
            }
        });
    }

    public static String digestKey(int userId) {
        return DIGEST_KEY_PREFIX + userId;
    }

    public static String syncedAtKey(int userId) {
        return SYNCED_AT_KEY_PREFIX + userId;
    }

    public static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns the signed byte into 0–255, e.g. -1 becomes 255 and prints "ff".
                // A single digit such as "a" is padded to "0a", which gives 64 lowercase
                // characters in all.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception exception) {
            // If SHA-256 cannot be obtained, the string's hashCode in decimal is used instead,
            // which still compares consistently between calls.
            return String.valueOf(value.hashCode());
        }
    }
}
