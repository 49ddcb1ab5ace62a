/*
 * Turns an expired session into a refresh flow the user can act on, and supplies the stored bearer
 * token to requests. A Volley error with status 401 opens a non-cancelable dialog. Refresh reads
 * refresh_token and device_id from preferences, adds the hardware hash, and sends them through
 * ListenerBroker and SignedApiClient, with SessionRefreshForwarder relaying the reply. A
 * successful reply overwrites access_token and refresh_token, which the header helpers read on
 * later calls. Results go to an optional SessionCallback; without one, failures and Cancel finish
 * the activity.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.api.SignedApiClient;
import app.api.ListenerBroker;

import com.android.volley.VolleyError;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Manages session access token operations and HMAC calculations
 * Handles session expiry and token refresh dialogs
 */
public class SessionManager {
    public static final String TAG = "SessionManager";
    /**
     * Lazily created shared instance, set on the first getInstance call and never reset here.
     */
    public static SessionManager instance;
    public SharedPreferences prefs;
    
    /**
     * Application context, so the shared instance does not keep the Activity that first created
     * it.
     */
    public Context context;
    
    // Callback interface for session operations
    public interface SessionCallback {
        /**
         * Called after the new tokens have been written to preferences.
         */
        void onRefreshed();
        /**
         * Called with a message for the user when tokens are missing, the response cannot be
         * parsed, the request fails, or it cannot be built.
         */
        void onFailed(String error);
        /**
         * Called when the user presses Cancel on the expiry dialog; without a callback the
         * activity is finished instead.
         */
        void onDismissed();
    }
    
    /**
     * Uses the same MyAppPrefs file and the same access_token and refresh_token keys that
     * TokenRefreshManager reads and writes, so a refresh done by either is seen by the other.
     */
    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized so concurrent first calls create one instance; the context passed on any later
     * call is ignored.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }
    
    /**
     * Add Authorization header to any request headers map
     * Use this method in all Volley requests to automatically add Bearer token
     * 
     * @param headers The headers map to add Authorization to
     */
    public void addAuthHeader(java.util.Map<String, String> headers) {
        // Writes into the caller's map and leaves it untouched when no token is stored, so a
        // signed-out request is sent without Authorization.
        String accessToken = prefs.getString("access_token", null);
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
    }
    
    /**
     * Handle session error (401) and show refresh dialog
     * 
     * @param error VolleyError to check
     * @param activity Activity context for dialog
     */
    public boolean handleSessionError(VolleyError error, Activity activity) {
        // With no callback, Cancel and any refresh failure finish the activity.
        return handleSessionErrorWithCallback(error, activity, null);
    }
    
    /**
     * Handle session error (401) and show refresh dialog with callback
     * 
     * @param error VolleyError to check
     * @param activity Activity context for dialog
     * @param callback Optional callback for refresh completion
     */
    public boolean handleSessionErrorWithCallback(VolleyError error, Activity activity, SessionCallback callback) {
        // Check for 401 Unauthorized response
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Reached only for a 401 that carries a network response; timeouts and connection
            // failures have none and return false below.
            Log.e(TAG, "Session expired (401) detected");
            if (callback != null) {
                showSessionExpiredDialog(activity, callback);
            } else {
                showSessionExpired(activity);
            }
            // True once a 401 is seen, even if the dialog was skipped because the activity was
            // null or finishing.
            return true; // Error was handled
        }
        return false; // Error was not a session error
    }

    /**
     * Builds a new map on each call; it is empty when no access token is stored.
     */
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        String accessToken = prefs.getString("access_token", null);
        
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        
        return headers;
    }
    
    /**
     * Computes HMAC-SHA256 of data keyed by secret, both UTF-8 encoded, and returns it as Base64
     * without line breaks; the 32-byte digest always encodes to 44 characters. Any exception, such
     * as a null argument, yields an empty string.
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
     * Check if user has an access token
     */
    public boolean hasAccessToken() {
        // An empty stored string counts as no token here.
        String accessToken = prefs.getString("access_token", null);
        return accessToken != null && !accessToken.isEmpty();
    }
    
    /**
     * Request token refresh from backend
     */
    public final void requestTokenRefresh(JSONObject payload, ListenerBroker.ResponseListener callback) throws Exception {
        // A new client per request; SessionRefreshForwarder hands its error or response straight
        // to the broker's listener.
        SignedApiClient apiClient = new SignedApiClient();
        
        apiClient.sendWithApiKey(ApiEndpoint.AUTH_REFRESH_V2, payload, false, new SessionRefreshForwarder(this, callback));
    }
    
    /**
     * Handle refresh button click
     */
    public final void onRefreshClicked(Activity activity, SessionCallback callback, DialogInterface dialog, int which) {
        // The expiry dialog is closed before refreshSession opens its own loading dialog.
        dialog.dismiss();
        refreshSession(activity, callback);
    }
    
    /**
     * Handle cancel button click
     */
    public static void onCancelClicked(SessionCallback callback, Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null) {
            callback.onDismissed();
        } else {
            activity.finish();
        }
    }
    
    /**
     * Refresh session tokens
     */
    public final void refreshSession(Activity activity, SessionCallback callback) {
        // No dialog, toast or callback when the activity is missing or finishing, so the caller
        // gets no signal in that case.
        if (activity == null || activity.isFinishing()) return;
        
        // Get current tokens from SharedPreferences
        String currentRefreshToken = prefs.getString("refresh_token", null);
        String savedDeviceId = prefs.getString("device_id", null);
        
        // Both the refresh token and the device id are required; if either is absent the user is
        // told to log in and the flow stops before any request.
        if (currentRefreshToken == null || savedDeviceId == null) {
            Toast.makeText(activity, "Please login again", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onFailed("No refresh token available");
            } else {
                activity.finish();
            }
            return;
        }
        
        // Show loading state
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Refreshing session...");
        // Not cancelable, so the user cannot leave it while the request is in flight; each result
        // path below dismisses it.
        builder.setCancelable(false);
        AlertDialog loadingDialog = builder.create();
        loadingDialog.show();
        
        try {
            // Build refresh request
            JSONObject payload = new JSONObject();
            // The refresh endpoint receives the stored refresh token, the stored device id and the
            // device's hardware hash.
            payload.put("refresh_token", currentRefreshToken);
            payload.put("device_id", savedDeviceId);
            
            // Include hardware hash
            DeviceInfo deviceInfo = DeviceInfo.get(context);
            payload.put("hardware_hash", deviceInfo.getHardwareHash());
            
            // Make refresh API call
            ListenerBroker.getInstance().execute(
                listener -> requestTokenRefresh(payload, listener),
                new ListenerBroker.BrokerListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        // Dismissed first so the dialog closes even when parsing below throws.
                        loadingDialog.dismiss();
                        try {
                            // Extract new tokens
                            String newAccessToken = res.getString("access_token");
                            String newRefreshToken = res.getString("refresh_token");
                            
                            // Save new tokens
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("access_token", newAccessToken);
                            editor.putString("refresh_token", newRefreshToken);
                            // apply writes to disk in the background, but later reads through
                            // prefs see the new values at once; device_id is left as it was.
                            editor.apply();
                            
                            Log.d(TAG, "Session refreshed successfully");
                            Toast.makeText(activity, "Session refreshed successfully", Toast.LENGTH_SHORT).show();
                            
                            // Without a callback, a successful refresh only shows the toast; no
                            // request is retried here.
                            if (callback != null) {
                                callback.onRefreshed();
                            }
                            
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing refresh response: " + e.getMessage());
                            Toast.makeText(activity, "Failed to refresh session. Please login again.", Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onFailed("Failed to refresh session. Please login again.");
                            } else {
                                activity.finish();
                            }
                        }
                    }
                    
                    @Override
                    public void onFailure(int code, String body, Throwable t) {
                        // code, body and t arrive unchanged from SignedApiClient through
                        // SessionRefreshForwarder; only t, or body when t is null, is logged.
                        loadingDialog.dismiss();
                        Log.e(TAG, "Token refresh failed: " + (t != null ? t.toString() : body));
                        Toast.makeText(activity, "Failed to refresh session. Please login again.", Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onFailed("Failed to refresh session. Please login again.");
                        } else {
                            activity.finish();
                        }
                    }
                }
            );
            
        } catch (Exception e) {
            // Covers exceptions thrown while building the payload or starting the broker request.
            loadingDialog.dismiss();
            Log.e(TAG, "Error creating refresh request: " + e.getMessage());
            Toast.makeText(activity, "Error refreshing session", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onFailed("Error refreshing session");
            } else {
                activity.finish();
            }
        }
    }
    
    /**
     * Show session expired dialog
     */
    public final void showSessionExpired(Activity activity) {
        showSessionExpiredDialog(activity, null);
    }
    
    /**
     * Show session expired dialog with callback
     */
    public void showSessionExpiredDialog(Activity activity, SessionCallback callback) {
        // No dialog is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Session Expired");
        builder.setMessage("Your session has expired. Would you like to refresh and try again?");
        // Back presses and outside touches do not close it, so the user must choose Refresh or
        // Cancel.
        builder.setCancelable(false);
        
        builder.setPositiveButton("Refresh", (dialog, which) -> onRefreshClicked(activity, callback, dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(callback, activity, dialog, which));
        
        builder.show();
    }
}
