/*
 * Posts an add-money request for a transaction id and payment method, then reports the outcome
 * through one of three callbacks: a success message, an error message, or unauthorized. The
 * session supplies both the access-token check and the auth headers. The gateway sends the request
 * and is also what cancel() targets, using the endpoint path as the tag. Failure bodies are turned
 * into user-facing text by extractMessage, which prefers an "error" field, then "message", then
 * the raw body.
 */
package app.api;

import android.content.Context;

import app.data.SessionManager;
import app.network.ApiRequests;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class AddMoneyService {

    public interface AddMoneyCallback {
        void onSuccess(String message);

        void onError(String message);

        void onUnauthorized();
    }

    public final SessionManager session;
    public final ApiGateway gateway;

    public AddMoneyService(Context context) {
        this.session = SessionManager.getInstance(context.getApplicationContext());
        this.gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
    }

    /**
     * With no access token held, onUnauthorized fires and no request is sent. The payload's
     * serialized string is passed as the signature body, so the signature input is exactly the
     * JSON text built here.
     */
    public void addMoney(String transactionId, String method, AddMoneyCallback callback) {
        if (!session.hasAccessToken()) {
            callback.onUnauthorized();
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("txnid", transactionId);
            payload.put("method", method);

            gateway.request(
                    ApiEndpoint.ADD_MONEY_AUTO,
                    ApiRequests.buildUrl("/addmoneyauto.php"),
                    payload,
                    payload.toString(),
                    session.getAuthHeaders(),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A true "success" wins even if an "error" field is also present. A
                            // missing or non-boolean "success" counts as false, so {"error":"x"}
                            // reports "x" and {} reports the generic retry text.
                            if (response.optBoolean("success")) {
                                callback.onSuccess(response.optString("message",
                                        "\u099f\u09be\u0995\u09be \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7"));
                                return;
                            }
                            if (response.has("error")) {
                                callback.onError(response.optString("error", "Transaction failed"));
                                return;
                            }
                            callback.onError("Unable to process response. Please try again.");
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                            // A 401 goes to onUnauthorized instead of an error message. Status 0
                            // is treated as no connectivity and any other status as a server
                            // error. The chosen text is only the fallback for when the body yields
                            // nothing.
                            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                callback.onUnauthorized();
                                return;
                            }

                            String message = "Server error occurred";
                            if (statusCode == 0) {
                                message = "No internet connection. Please check your network.";
                            }
                            callback.onError(extractMessage(responseBody, message));
                        }
                    });
        } catch (Exception e) {
            // Any exception thrown while building the JSON or handing the request to the gateway
            // ends here as one fixed error.
            callback.onError("Unable to prepare add money request");
        }
    }

    /**
     * Takes effect only for requests the gateway tagged with this endpoint's path.
     */
    public void cancel() {
        gateway.cancel(ApiEndpoint.ADD_MONEY_AUTO.getPath());
    }

    /**
     * Null or blank bodies give the default. A JSON object gives "error" first, then "message".
     * Anything else, including JSON with neither key, returns the body unchanged, so a plain-text
     * "Bad Gateway" is shown as is.
     */
    public static String extractMessage(String responseBody, String defaultMessage) {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return defaultMessage;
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
            // Body is not JSON.
        }

        return responseBody;
    }

    public static String parseErrorMessage(String responseBody, String defaultMessage) {
        return extractMessage(responseBody, defaultMessage);
    }
}
