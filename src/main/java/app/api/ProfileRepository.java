/*
 * Wraps the profile endpoint's three actions, fetch_user, update_profile and update_password,
 * behind ResultCallback methods. Each public method first checks the session for an access token
 * and, if there is none, calls onNotAuthenticated without sending anything. Otherwise it builds a
 * JSON body with an action field and sends it through requestUserUpdate. There HTTP failures
 * become ApiError values, a 401 becoming a session-expired error, while a received body goes to a
 * ProfileCallback that checks its success flag and error field. A password change may also store a
 * new access token in shared preferences.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.data.SessionManager;
import app.network.ApiRequests;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Profile Repository - Handles profile-related API operations
 * Centralizes auth header injection, error handling, and session expiry reporting
 */
public final class ProfileRepository {

    // UserProfile data class
    public static final class UserProfile {
        /**
         * When built by fetchUserProfile none of these are null; missing keys give empty strings.
         */
        public final String username;
        public final String phone;
        public final String email;
        public final String profilePhotoUrl;

        public UserProfile(String username, String phone, String email, String profilePhotoUrl) {
            this.username = username;
            this.phone = phone;
            this.email = email;
            this.profilePhotoUrl = profilePhotoUrl;
        }

        public String getUsername() { return username; }
        public String getPhone() { return phone; }
        public String getEmail() { return email; }
        public String getProfilePhotoUrl() { return profilePhotoUrl; }
    }

    // Error reported by operations
    public static final class ApiError {
        public final String message;
        /**
         * True only for errors made by sessionExpired(), which requestUserUpdate uses for HTTP
         * 401.
         */
        public final boolean sessionExpired;

        public ApiError(String message, boolean sessionExpired) {
            this.message = message;
            this.sessionExpired = sessionExpired;
        }

        public static ApiError sessionExpired() {
            // The fixed text matches the message ProfilePhotoManager shows for an expired session.
            return new ApiError("Session expired. Please login again.", true);
        }

        public static ApiError of(String message) {
            return new ApiError(message, false);
        }

        public String getMessage() { return message; }
        public boolean isSessionExpired() { return sessionExpired; }
    }

    // Result callback interface
    public interface ResultCallback<T> {
        void onSuccess(T data);
        void onError(ApiError error);
        /**
         * Called at once, before any request, when no access token is stored; neither onSuccess
         * nor onError follows it.
         */
        void onNotAuthenticated();
    }

    public final SessionManager sessionManager;
    public final SharedPreferences prefs;
    public final ApiGateway gateway;

    public ProfileRepository(Context context) {
        Context appContext = context.getApplicationContext();
        this.sessionManager = SessionManager.getInstance(appContext);
        // Same file as ProfilePhotoManager.PREFS_NAME; changePassword writes the access_token key
        // here.
        this.prefs = appContext.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        this.gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
    }

    public void cancelPendingRequests() {
        gateway.cancel(ApiEndpoint.PROFILE_UPDATE.getPath());
    }

    /**
     * Fetch user profile
     */
    public void fetchUserProfile(ResultCallback<UserProfile> callback) {
        if (!sessionManager.hasAccessToken()) {
            callback.onNotAuthenticated();
            return;
        }

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("action", "fetch_user");

            requestUserUpdate(requestBody, new ProfileCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Server failures report only the error field, falling back to fixed text;
                        // a message field is not read here.
                        if (!response.optBoolean("success", false)) {
                            callback.onError(ApiError.of(response.optString("error", "Failed to load profile")));
                            return;
                        }

                        // getJSONObject throws when user is missing or not an object, and the
                        // catch below turns that into a parsing error.
                        JSONObject user = response.getJSONObject("user");
                        UserProfile profile = new UserProfile(
                                user.optString("username", ""),
                                user.optString("phone", ""),
                                user.optString("email", ""),
                                user.optString("profile_photo_url", "")
                        );
                        callback.onSuccess(profile);
                    } catch (Exception e) {
                        callback.onError(ApiError.of("Error parsing profile response"));
                    }
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            // Reached only if building the body or issuing the request throws, never for a server
            // reply.
            callback.onError(ApiError.of("Error building request"));
        }
    }


    /**
     * Update user profile with username, email, and phone
     */
    public void updateProfile(String username, String email, String phone,
                              ResultCallback<String> callback) {
        if (!sessionManager.hasAccessToken()) {
            callback.onNotAuthenticated();
            return;
        }

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("action", "update_profile");

            // Only non-blank fields are sent
            if (!isNullOrBlank(username)) {
                requestBody.put("username", username);
            }
            if (!isNullOrBlank(email)) {
                requestBody.put("email", email);
            }
            if (!isNullOrBlank(phone)) {
                requestBody.put("phone", phone);
            }

            // If all three fields are blank, the request still goes out with only the action field
            // and the server decides the outcome.
            requestUserUpdate(requestBody, createUpdateCallback(callback,
                    "Profile updated successfully",
                    "Failed to update profile"));
        } catch (Exception e) {
            callback.onError(ApiError.of("Error building request"));
        }
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Create generic update callback
     */
    public final ProfileCallback createUpdateCallback(ResultCallback<String> callback,
                                                  String successMessage,
                                                  String errorMessage) {
        // The success text is fixed by the caller, not taken from the response; updateProfile
        // reports "Profile updated successfully" whatever a successful reply says.
        return new ProfileCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing success flag counts as failure.
                if (response.optBoolean("success", false)) {
                    callback.onSuccess(successMessage);
                } else {
                    callback.onError(ApiError.of(response.optString("error", errorMessage)));
                }
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        };
    }

    /**
     * Change user password
     * @param oldPassword Current password
     * @param newPassword New password
     * @param callback Callback with success/error message
     */
    public void changePassword(String oldPassword, String newPassword,
                               ResultCallback<String> callback) {
        if (!sessionManager.hasAccessToken()) {
            callback.onNotAuthenticated();
            return;
        }

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("action", "update_password");
            // The passwords are sent as given, with no blank check, unlike updateProfile's fields.
            requestBody.put("current_password", oldPassword);
            requestBody.put("new_password", newPassword);

            requestUserUpdate(requestBody, new ProfileCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!response.optBoolean("success", false)) {
                        callback.onError(ApiError.of(response.optString("error", "Failed to update password")));
                        return;
                    }

                    // Handle new access token if returned (password change logs out all other sessions)
                    String newAccessToken = response.optString("new_access_token", "");
                    String successMessage;
                    // A blank token counts as absent, so the plain success message is used and the
                    // stored token is left unchanged.
                    if (!isBlankOrNull(newAccessToken)) {
                        // Update stored token
                        getPrefs(ProfileRepository.this).edit().putString("access_token", newAccessToken).apply();
                        successMessage = "Password updated successfully. All other devices have been logged out for security.";
                    } else {
                        successMessage = "Password updated successfully";
                    }

                    callback.onSuccess(successMessage);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            callback.onError(ApiError.of("Error building request"));
        }
    }

    /**
     * Null, empty and whitespace-only strings are all blank, the same test as isNullOrBlank.
     */
    public static boolean isBlankOrNull(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static SharedPreferences getPrefs(ProfileRepository repository) {
        // Lets the anonymous callback in changePassword reach the enclosing repository's
        // preferences.
        return repository.prefs;
    }

    /**
     * Send profile update request with auth
     */
    public final void requestUserUpdate(JSONObject body, ProfileCallback callback) {
        // Every profile action shares this URL and the PROFILE_UPDATE tag, so cancelPendingRequests
        // cancels all of them. Headers are read per call, so a changed token applies to the next
        // request.
        gateway.request(
                ApiEndpoint.PROFILE_UPDATE,
                ApiRequests.buildUrl("/fetch_user_update.php"),
                body,
                body.toString(),
                sessionManager.getAuthHeaders(),
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onResponse(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                        // Only 401 is marked as session-expired; every other failure becomes one
                        // generic retry message, and the response body is not used.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            callback.onError(ApiError.sessionExpired());
                        } else {
                            callback.onError(ApiError.of("Request failed. Please try again."));
                        }
                    }
                }
        );
    }

    /**
     * Callback for profile update requests
     */
    public interface ProfileCallback {
        /**
         * Receives every body the gateway delivers as a success, whatever its success flag, so
         * each implementation must check that flag itself.
         */
        void onResponse(JSONObject response);
        void onError(ApiError error);
    }
}
