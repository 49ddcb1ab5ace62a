/*
 * Handles login and session lifetime against the auth endpoints, keeping tokens, device id,
 * username and flags in a private SharedPreferences file. login sends the credentials with device
 * details, stores the returned tokens and starts automatic refresh. restoreSession checks a stored
 * access token against /me.php. On a 401 it calls refreshSession, which exchanges the refresh
 * token for new tokens and validates again with refresh disabled, so at most one refresh happens
 * per chain. Any step that cannot recover calls clearSession, which drops tokens but keeps
 * remember-me data. Static pass-through helpers let the anonymous callbacks reach instance
 * members.
 */
package app.api;

import app.data.DeviceInfo;
import app.data.TokenRefreshManager;
import app.model.AuthFailure;
import app.model.AuthTokens;
import app.model.SavedCredentials;
import app.network.ApiRequests;
import app.network.HeaderFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONObject;

public final class AuthRepository {

    public static final String TAG = "AuthRepository";

    public static final String PREFS_NAME = "MyAppPrefs";

    /**
     * Exact text that flags a banned account. It is compared for equality against a login "error"
     * field and searched for as a substring in HTTP error bodies.
     */
    public static final String BANNED_MESSAGE = "Your account has been banned.";

    public final Context context;
    /**
     * Shared by every method here. Keys used are access_token, refresh_token, device_id, username,
     * session_expired, last_login_time, remember_me, saved_username and saved_password.
     */
    public final SharedPreferences prefs;
    public final AuthApiGateway apiClient;
    public final FingerprintSyncManager fingerprintSync;

    /**
     * Keeps the application context rather than the caller's, so an activity passed in is not
     * retained.
     */
    public AuthRepository(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiClient = AuthApiGateway.createForBaseUrl(ApiRequests.getWebsiteUrl());
        this.fingerprintSync = new FingerprintSyncManager(this.context);
    }

    /**
     * A missing or blank stored token clears the session and fails without a network call.
     * Otherwise validation runs with one refresh attempt allowed.
     */
    public void restoreSession(AuthCallback<AuthTokens> callback) {
        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null || accessToken.trim().isEmpty()) {
            clearSession();
            callback.onFailure(new AuthFailure("Session Expired", "Session expired. Please log in again.", false));
            return;
        }
        validateToken(accessToken, true, callback);
    }

    public void login(String username, String password, boolean rememberMe, AuthCallback<AuthTokens> callback) {
        try {
            // The device id comes from resolveDeviceId and the user agent from the http.agent
            // system property, which falls back to "android" when unset.
            DeviceInfo deviceInfo = DeviceInfo.get(context);
            String deviceId = resolveDeviceId(deviceInfo);
            String userAgent = System.getProperty("http.agent", "android");
            String hardwareHash = deviceInfo.getHardwareHash();

            JSONObject requestBody = new JSONObject();
            requestBody.put("username", username);
            requestBody.put("password", password);
            requestBody.put("device_id", deviceId);
            requestBody.put("hardware_hash", hardwareHash);
            requestBody.put("build_fingerprint", deviceInfo.getBuildFingerprint());
            requestBody.put("brand", deviceInfo.getBrand());
            requestBody.put("model", deviceInfo.getModel());
            requestBody.put("manufacturer", deviceInfo.getManufacturer());
            requestBody.put("hardware", deviceInfo.getHardware());
            requestBody.put("board", deviceInfo.getBoard());
            requestBody.put("user_agent", userAgent);

            // Serialized once; this same string is the signature body given to the gateway and the
            // input to createSignedHeaders for the login path.
            String signatureBody = requestBody.toString();
            apiClient.request(
                    ApiEndpoint.AUTH_LOGIN_V2,
                    ApiRequests.buildUrl("/auth_login_v2.php"),
                    requestBody,
                    signatureBody,
                    ApiRequests.createSignedHeaders("/auth_login_v2.php", signatureBody),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            handleLoginResponse(AuthRepository.this, username, password, rememberMe, response,
                                    callback);
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                            // A non-empty error body becomes the failure message; an empty body
                            // gives a generic network error.
                            callback.onFailure(createLoginFailure(AuthRepository.this, "Login Failed", statusCode,
                                    responseBody, throwable));
                        }
                    });
        } catch (Exception e) {
            // Any exception while reading device data or building the request is logged and
            // reported as a request error that is not a ban.
            Log.e(TAG, "Unable to create login request", e);
            callback.onFailure(new AuthFailure("Request Error", "Request error", false));
        }
    }

    /**
     * Only session keys are removed and session_expired is set. remember_me, saved_username and
     * saved_password stay, so getSavedCredentials still answers after logout or expiry.
     */
    public void clearSession() {
        prefs.edit()
                .remove("access_token")
                .remove("refresh_token")
                .remove("device_id")
                .remove("username")
                .putBoolean("session_expired", true)
                .apply();
        Log.d(TAG, "Session tokens cleared; saved credentials preserved");
    }

    /**
     * When remember_me is false, both strings are empty whatever is stored.
     */
    public SavedCredentials getSavedCredentials() {
        boolean rememberMe = prefs.getBoolean("remember_me", false);
        String savedUsername = rememberMe ? prefs.getString("saved_username", "") : "";
        String savedPassword = rememberMe ? prefs.getString("saved_password", "") : "";
        return new SavedCredentials(savedUsername, savedPassword, rememberMe);
    }

    /**
     * True only with remember me on and an access_token key present; only null is rejected, so a
     * stored empty string counts.
     */
    public boolean hasSavedSession() {
        return prefs.getBoolean("remember_me", false)
                && prefs.getString("access_token", null) != null;
    }

    /**
     * On success the session is marked valid, the fingerprint is synced, auto-refresh starts, and
     * the tokens returned are reloaded from prefs rather than built from the token passed in.
     */
    public final void validateToken(String accessToken, boolean allowRefresh, AuthCallback<AuthTokens> callback) {
        apiClient.request(
                ApiEndpoint.ME,
                ApiRequests.buildUrl("/me.php"),
                null,
                "",
                HeaderFactory.bearerHeaders(accessToken),
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d(TAG, "Access token is valid");
                        markSessionValid(AuthRepository.this);
                        getFingerprintSync(AuthRepository.this).syncFingerprint(accessToken);
                        startAutoRefresh(AuthRepository.this);
                        callback.onSuccess(getTokens(AuthRepository.this));
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                        // Only a 401 triggers a refresh. When allowRefresh is false, as on the
                        // check after a refresh, a second 401 ends the session instead of looping.
                        // Every other failure clears the session.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && allowRefresh) {
                            startRefresh(AuthRepository.this, callback);
                            return;
                        }
                        clearSession();
                        callback.onFailure(new AuthFailure("Session Error", "Session check failed. Please log in.", false));
                    }
                });
    }

    /**
     * Missing keys read as empty strings, never null.
     */
    public final AuthTokens loadTokens() {
        return new AuthTokens(
                prefs.getString("access_token", ""),
                prefs.getString("refresh_token", ""),
                prefs.getString("device_id", ""),
                prefs.getString("username", ""));
    }

    /**
     * Both the refresh token and the device id are required; if either is missing, the session is
     * cleared before any request. The request runs through ListenerBroker, which calls
     * requestTokenRefresh with its own listener.
     */
    public final void refreshSession(AuthCallback<AuthTokens> callback) {
        String refreshToken = prefs.getString("refresh_token", null);
        String deviceId = prefs.getString("device_id", null);
        if (refreshToken == null || deviceId == null) {
            clearSession();
            callback.onFailure(new AuthFailure("Session Expired", "Session expired. Please log in again.", false));
            return;
        }

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("refresh_token", refreshToken);
            requestBody.put("device_id", deviceId);
            requestBody.put("hardware_hash", DeviceInfo.get(context).getHardwareHash());
            String signatureBody = requestBody.toString();

            ListenerBroker.getInstance().execute(
                    listener -> requestTokenRefresh(requestBody, signatureBody, listener),
                    new ListenerBroker.BrokerListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // getString throws on a missing token before apply() runs, so a
                                // partial response stores nothing and ends as an expired session.
                                // device_id is kept from the earlier login. The new access token
                                // is then validated with refresh disabled.
                                getPrefs(AuthRepository.this).edit()
                                        .putString("access_token", response.getString("access_token"))
                                        .putString("refresh_token", response.getString("refresh_token"))
                                        .apply();
                                checkToken(AuthRepository.this, response.getString("access_token"), false, callback);
                            } catch (Exception e) {
                                clearSession();
                                callback.onFailure(new AuthFailure("Session Expired", "Session expired. Please log in again.", false));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                            clearSession();
                            callback.onFailure(new AuthFailure("Session Expired", "Session expired. Please log in again.", false));
                        }
                    });
        } catch (Exception e) {
            // Covers failures while building the body or while handing the job to the broker.
            clearSession();
            callback.onFailure(new AuthFailure("Session Expired", "Session expired. Please log in again.", false));
        }
    }

    /**
     * With remember me on, only the username is kept; turning it off removes both saved fields.
     */
    public final void saveCredentials(String username, String password, boolean rememberMe) {
        SharedPreferences.Editor editor = prefs.edit();
        if (rememberMe) {
            editor.putBoolean("remember_me", true);
            editor.putString("saved_username", username);
            // The password is never stored; a remembered login keeps its session tokens instead.
            editor.remove("saved_password");
        } else {
            editor.putBoolean("remember_me", false);
            editor.remove("saved_username");
            editor.remove("saved_password");
        }
        editor.apply();
    }

    /**
     * A stored id is reused unless it is missing, blank or a generated "device-" fallback; in
     * those cases the Android ID is tried again. Only if that is also null or blank is a random
     * "device-<uuid>" created and stored. For example, a stored "device-…" with Android ID "abc"
     * returns "abc" without saving it; the device_id the server returns on login is what gets
     * persisted.
     */
    public final String resolveDeviceId(DeviceInfo deviceInfo) {
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null || deviceId.trim().isEmpty() || deviceId.startsWith("device-")) {
            deviceId = deviceInfo.getAndroidId();
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = "device-" + UUID.randomUUID();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Clears the expired flag and stamps last_login_time with the current epoch milliseconds.
     */
    public final void markSessionValid() {
        prefs.edit()
                .putBoolean("session_expired", false)
                .putLong("last_login_time", System.currentTimeMillis())
                .apply();
    }

    /**
     * Records the login time on the shared TokenRefreshManager, then starts its automatic refresh.
     */
    public final void startAutoRefresh() {
        TokenRefreshManager refreshManager = TokenRefreshManager.getInstance(context);
        refreshManager.recordLoginTime();
        refreshManager.startAutoRefresh();
    }

    /**
     * When the body is empty, the given title is replaced by "Network Error". The ban flag is set
     * when the body contains the banned text anywhere.
     */
    public final AuthFailure createFailureResult(String title, int statusCode, String responseBody, Throwable throwable) {
        if (responseBody != null && !responseBody.isEmpty()) {
            Log.e(TAG, "HTTP " + statusCode + " " + responseBody);
            return new AuthFailure(title, responseBody, responseBody.contains(BANNED_MESSAGE));
        }

        Log.e(TAG, "Network error", throwable);
        return new AuthFailure("Network Error", "Please check your network or try again.", false);
    }

    /**
     * The presence of access_token marks success. refresh_token and device_id are then required,
     * and a missing one throws into the parsing-error branch before anything is saved. On success
     * the order is: save the remember-me choice, store the tokens with session_expired false,
     * record the fingerprint, start auto-refresh, then call back.
     */
    public final void processLoginResponse(
            String username,
            String password,
            boolean rememberMe,
            JSONObject responseObject,
            AuthCallback<AuthTokens> callback) {
        try {
            if (responseObject.has("access_token")) {
                String accessToken = responseObject.getString("access_token");
                String refreshToken = responseObject.getString("refresh_token");
                String deviceId = responseObject.getString("device_id");

                saveCredentials(username, password, rememberMe);
                prefs.edit()
                        .putString("access_token", accessToken)
                        .putString("refresh_token", refreshToken)
                        .putString("device_id", deviceId)
                        .putString("username", username)
                        .putBoolean("session_expired", false)
                        .putLong("last_login_time", System.currentTimeMillis())
                        .apply();

                fingerprintSync.recordFingerprint(accessToken);
                startAutoRefresh();
                callback.onSuccess(new AuthTokens(accessToken, refreshToken, deviceId, username));
                return;
            }

            // Without access_token, the message is the server's "error" or "Login failed", and it
            // counts as banned only on an exact match.
            String errorMessage = responseObject.optString("error", "Login failed");
            callback.onFailure(new AuthFailure("Login Failed", errorMessage, BANNED_MESSAGE.equals(errorMessage)));
        } catch (Exception e) {
            callback.onFailure(new AuthFailure("Parsing Error", "Response parsing error", false));
        }
    }

    /**
     * Runs inside ListenerBroker.execute; TokenRefreshCallback relays the gateway result to the
     * broker's listener.
     */
    public final void requestTokenRefresh(
            JSONObject requestBody,
            String signatureBody,
            ListenerBroker.ResponseListener callback) throws Exception {
        apiClient.request(
                ApiEndpoint.AUTH_REFRESH_V2,
                ApiRequests.buildUrl("/auth_refresh_v2.php"),
                requestBody,
                signatureBody,
                ApiRequests.createSignedHeaders("/auth_refresh_v2.php", signatureBody),
                new TokenRefreshCallback(this, callback));
    }

    /**
     * This method and the static helpers below only forward to the matching instance member of the
     * given repository.
     */
    public static void handleLoginResponse(
            AuthRepository repository,
            String username,
            String password,
            boolean rememberMe,
            JSONObject response,
            AuthCallback<AuthTokens> callback) {
        repository.processLoginResponse(username, password, rememberMe, response, callback);
    }

    public static AuthFailure createLoginFailure(
            AuthRepository repository,
            String title,
            int statusCode,
            String responseBody,
            Throwable throwable) {
        return repository.createFailureResult(title, statusCode, responseBody, throwable);
    }

    public static void markSessionValid(AuthRepository repository) {
        repository.markSessionValid();
    }

    public static void startAutoRefresh(AuthRepository repository) {
        repository.startAutoRefresh();
    }

    public static AuthTokens getTokens(AuthRepository repository) {
        return repository.loadTokens();
    }

    public static void startRefresh(AuthRepository repository, AuthCallback<AuthTokens> callback) {
        repository.refreshSession(callback);
    }

    public static void checkToken(AuthRepository repository, String accessToken, boolean allowRefresh,
            AuthCallback<AuthTokens> callback) {
        repository.validateToken(accessToken, allowRefresh, callback);
    }

    public static SharedPreferences getPrefs(AuthRepository repository) {
        return repository.prefs;
    }

    public static FingerprintSyncManager getFingerprintSync(AuthRepository repository) {
        return repository.fingerprintSync;
    }

    /**
     * Result callback for auth operations: data on success, or an AuthFailure carrying a title, a
     * message and a banned flag.
     */
    public interface AuthCallback<T> {
        void onSuccess(T data);

        void onFailure(AuthFailure failure);
    }
}
