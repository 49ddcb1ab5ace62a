package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.api.SignedApiClient;
import app.api.ListenerBroker;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Automatic Token Refresh Service
 * Refreshes the access token every 25 minutes to maintain session validity
 * Uses the refresh token to get a new access token and refresh token pair
 */
public class TokenRefreshManager {
    /**
     * 25 * 60 * 1000 = 1,500,000 ms, which fits in an int before being widened to long.
     */
    public static final long REFRESH_INTERVAL_MS = 25 * 60 * 1000; // 25 minutes
    public static final String TAG = "TokenRefreshService";
    
    public static TokenRefreshManager instance;
    public Context context;
    public SharedPreferences prefs;
    public Handler handler;
    public Runnable refreshRunnable;
    public boolean isScheduled = false;
    
    /**
     * Uses the application context and the "MyAppPrefs" file shared with SessionManager. The
     * handler is bound to the main looper, so every scheduled run starts on the main thread.
     */
    public TokenRefreshManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        this.handler = new Handler(Looper.getMainLooper());
        
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The request completes later. If its outcome stops the service, stopAutoRefresh
                // removes the run posted here.
                attemptRefresh();
                // attemptRefresh may have stopped the service
                if (isScheduled) {
                    scheduleNextRefresh();
                }
            }
        };
    }
    
    public static synchronized TokenRefreshManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenRefreshManager(context);
        }
        return instance;
    }
    
    /**
     * Start the automatic token refresh service
     */
    public void startAutoRefresh() {
        // Does nothing if a run is already pending. The first refresh happens one interval after
        // starting, not immediately.
        if (!isScheduled) {
            Log.d(TAG, "Starting automatic token refresh service");
            scheduleNextRefresh();
        }
    }
    
    /**
     * Stop the automatic token refresh service
     */
    public void stopAutoRefresh() {
        if (isScheduled) {
            Log.d(TAG, "Stopping automatic token refresh service");
            // Removes any pending run, including one posted just before an asynchronous failure
            // stopped the service.
            handler.removeCallbacks(refreshRunnable);
            isScheduled = false;
        }
    }
    
    /**
     * Schedule the next refresh after REFRESH_INTERVAL_MS
     */
    public final void scheduleNextRefresh() {
        // Call this only when no run is pending. postDelayed adds a further post, and two pending
        // runs would each reschedule themselves.
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
        isScheduled = true;
        Log.d(TAG, "Next token refresh scheduled in 25 minutes");
    }
    
    /**
     * Attempt to refresh the tokens using the refresh endpoint
     * This runs automatically every 25 minutes
     */
    public final void attemptRefresh() {
        String refreshToken = prefs.getString("refresh_token", null);
        String deviceId = prefs.getString("device_id", null);
        
        // Without either value no request can be built, so the cycle ends until startAutoRefresh
        // is called again.
        if (refreshToken == null || deviceId == null) {
            Log.d(TAG, "No refresh token or device ID found, stopping auto-refresh");
            stopAutoRefresh();
            return;
        }
        
        refreshTokens(refreshToken, deviceId);
    }
    
    /**
     * Call the refresh endpoint to get new access and refresh tokens
     */
    public final void refreshTokens(String refreshToken, String deviceId) {
        try {
            // Build the refresh request
            JSONObject payload = new JSONObject();
            payload.put("refresh_token", refreshToken);
            payload.put("device_id", deviceId);
            
            // Include hardware hash
            DeviceInfo deviceInfo = DeviceInfo.get(context);
            payload.put("hardware_hash", deviceInfo.getHardwareHash());
            
            // Make the API call using ListenerBroker
            ListenerBroker.getInstance().execute(
                listener -> requestTokenRefresh(payload, listener),
                new ListenerBroker.BrokerListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        // Success is silent and touches no UI, so it works with no activity
                        // around.
                        try {
                            // Extract new tokens from response
                            String newAccessToken = res.getString("access_token");
                            String newRefreshToken = res.getString("refresh_token");
                            
                            // Save new tokens to SharedPreferences
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("access_token", newAccessToken);
                            editor.putString("refresh_token", newRefreshToken);
                            editor.apply();
                            
                            Log.d(TAG, "Tokens refreshed successfully");
                            
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing refresh response: " + e.getMessage());
                            checkRefreshTokenExpiry();
                        }
                    }
                    
                    @Override
                    public void onFailure(int code, String body, Throwable t) {
                        Log.e(TAG, "Token refresh failed: " + (t != null ? t.toString() : body));
                        // Check if refresh token is still valid (less than 60 days old)
                        checkRefreshTokenExpiry();
                    }
                }
            );
            
        } catch (Exception e) {
            Log.e(TAG, "Error creating refresh request: " + e.getMessage());
            checkRefreshTokenExpiry();
        }
    }
    
    /**
     * Make the actual API call to refresh tokens
     */
    public final void requestTokenRefresh(JSONObject payload, ListenerBroker.ResponseListener callback) throws Exception {
        SignedApiClient apiClient = new SignedApiClient();
        
        apiClient.sendWithApiKey(ApiEndpoint.AUTH_REFRESH_V2, payload, false, new TokenRefreshForwarder(this, callback));
    }
    
    /**
     * Check if refresh token is still valid (less than 60 days old)
     * If expired, clear session and require login
     */
    public final void checkRefreshTokenExpiry() {
        // If no login time was ever recorded, the default of 0 makes the difference exceed 60 days
        // and the session is cleared.
        long lastLoginTime = prefs.getLong("last_login_time", 0);
        long currentTime = System.currentTimeMillis();
        // 60 days = 5,184,000,000 ms, which is beyond int range, hence the long literals.
        long sixtyDaysInMillis = 60L * 24L * 60L * 60L * 1000L; // 60 days
        
        // A clock set earlier than the login time gives a negative difference, which counts as
        // within the window.
        if (currentTime - lastLoginTime > sixtyDaysInMillis) {
            Log.d(TAG, "Refresh token expired (60 days), clearing session");
            clearSession();
            stopAutoRefresh();
        } else {
            Log.d(TAG, "Token refresh failed but within 60-day window, will retry");
            // Will retry on next scheduled attempt
        }
    }
    
    /**
     * HMAC-SHA256 of data with the given key, Base64 without wrapping; empty on failure
     */
    public final String hmacSha256Base64(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(keySpec);
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Clear all session data and require user to login again
     */
    public final void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        // last_login_time is left in place. session_expired stays true until recordLoginTime
        // resets it.
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("device_id");
        editor.remove("username");
        editor.putBoolean("session_expired", true);
        editor.apply();
        
        Log.d(TAG, "Session cleared due to expired refresh token");
    }
    
    /**
     * Record the last login time
     */
    public void recordLoginTime() {
        SharedPreferences.Editor editor = prefs.edit();
        // Also clears the session_expired flag set by clearSession.
        editor.putLong("last_login_time", System.currentTimeMillis());
        editor.putBoolean("session_expired", false);
        editor.apply();
        Log.d(TAG, "Last login time updated");
    }
    
    /**
     * Check if session has expired due to refresh token expiry
     */
    public boolean isSessionExpired() {
        // Returns false when the flag was never written.
        return prefs.getBoolean("session_expired", false);
    }
}
