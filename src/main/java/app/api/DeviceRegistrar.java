/*
 * Registers a user's device id with the server. It requires the stored access token, posts a JSON
 * body with the user id and the given id through a gateway on the transport path, and turns the
 * reply into onRegistered or onError with a display message. Failures are reduced to one string by
 * parseErrorMessage, which prefers the body's error or message field.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.network.ApiRequests;
import app.network.HeaderFactory;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import org.json.JSONObject;

public final class DeviceRegistrar {

    public static final String PREFS_NAME = "MyAppPrefs";

    public interface RegistrationCallback {
        void onRegistered();

        void onError(String errorMessage);
    }

    public final SharedPreferences prefs;
    public final ApiGateway gateway;

    public DeviceRegistrar(Context context) {
        // This is the same preferences file the other classes here use, and it is where this class
        // looks up access_token.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // forBaseUrl gives the transport path, so requestBody.toString() is what gets sent.
        gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
    }

    public void cancelRegistration() {
        gateway.cancel(ApiEndpoint.REGISTER_DEVICE.getPath());
    }

    public void registerDevice(int userId, String oneSignalId, RegistrationCallback callback) {
        String accessToken = prefs.getString("access_token", null);
        // A missing or whitespace-only token fails at once, without any network call.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            callback.onError("Authentication required");
            return;
        }

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("user_id", userId);
            requestBody.put("one_signal_id", oneSignalId);

            gateway.request(
                    ApiEndpoint.REGISTER_DEVICE,
                    ApiRequests.buildUrl("/register_device.php"),
                    requestBody,
                    requestBody.toString(),
                    HeaderFactory.bearerHeaders(accessToken),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A reply without a true success field is an error, e.g.
                            // {"success":false} gives "Unknown error".
                            if (response.optBoolean("success", false)) {
                                callback.onRegistered();
                            } else {
                                callback.onError(response.optString("error", "Unknown error"));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable error) {
                            // Status 0 marks a failure with no HTTP response. For example, status
                            // 0 with an empty body gives "Network error", while a 500 with body
                            // "oops" gives "oops".
                            String fallback = statusCode == 0 ? "Network error" : "Unknown error";
                            callback.onError(getErrorMessage(responseBody, fallback));
                        }
                    }
            );
        } catch (Exception exception) {
            // Reached if building the body or starting the request throws.
            callback.onError("Unable to prepare device registration request");
        }
    }

    public static String getErrorMessage(String responseBody, String fallback) {
        return parseErrorMessage(responseBody, fallback);
    }

    public static String parseErrorMessage(String responseBody, String fallback) {
        // Only a blank body uses the fallback. A body that is not JSON, or JSON without error or
        // message, is returned unchanged, e.g. {"code":5} comes back as that same text.
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return fallback;
        }

        try {
            JSONObject json = new JSONObject(responseBody);
            if (json.has("error")) {
                return json.getString("error");
            }
            if (json.has("message")) {
                return json.getString("message");
            }
        } catch (Exception ignored) {
            // Keep raw response body for display fallback.
        }
        return responseBody;
    }
}
