/*
 * Submits a withdrawal with an account number, an amount and a method, then reads the confirmed
 * user id, transaction id and amount from an encrypted "data" field in the reply.
 * requestWithdrawal checks for a session token, posts through the gateway with the session's auth
 * headers, and passes HTTP successes to handleResponse. HTTP failures become either an
 * unauthorized callback or a message. extractErrorMessage turns JSON bodies or "Error:"-prefixed
 * text into readable messages for both paths.
 */
package app.api;

import app.data.SessionManager;
import app.network.ApiRequests;

import android.content.Context;

import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class WithdrawalService {

    public interface WithdrawalCallback {
        void onSuccess(WithdrawalResult result);

        void onError(String message);

        void onUnauthorized();
    }

    /**
     * Immutable result; the fields are set once in the constructor and the getters return them.
     */
    public static final class WithdrawalResult {
        public final int userId;
        public final String txnId;
        public final int amount;

        public WithdrawalResult(int userId, String txnId, int amount) {
            this.userId = userId;
            this.txnId = txnId;
            this.amount = amount;
        }

        public int getUserId() {
            return userId;
        }

        public String getTxnid() {
            return txnId;
        }

        public int getAmount() {
            return amount;
        }
    }

    public final SessionManager session;
    public final ApiGateway gateway;

    public WithdrawalService(Context context) {
        this.session = SessionManager.getInstance(context.getApplicationContext());
        this.gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
    }

    /**
     * With no access token, onUnauthorized fires and nothing is sent. methodNumber travels under
     * the "mobile_number" key and amount as a JSON integer.
     */
    public void requestWithdrawal(String methodNumber, int amount, String method, WithdrawalCallback callback) {
        if (!session.hasAccessToken()) {
            callback.onUnauthorized();
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("mobile_number", methodNumber);
            payload.put("amount", amount);
            payload.put("method", method);

            gateway.request(
                    ApiEndpoint.REQUEST_WITHDRAW,
                    ApiRequests.buildUrl("/request_withdraw_yes.php"),
                    payload,
                    payload.toString(),
                    session.getAuthHeaders(),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            handleResponse(response, callback);
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                callback.onUnauthorized();
                                return;
                            }

                            // Status 0 means no response arrived, so the fallback is a connection
                            // hint; any other code falls back to an unknown-error text. Either
                            // fallback is used only when the body yields no message.
                            String message = "Please check your network connection and try again";
                            if (statusCode != 0) {
                                message = "Unknown error occurred";
                            }
                            callback.onError(extractErrorMessage(responseBody, message));
                        }
                    });
        } catch (Exception e) {
            // Any exception while building the payload or handing the request to the gateway
            // becomes this single error.
            callback.onError("Unable to prepare withdrawal request");
        }
    }

    public void cancel() {
        gateway.cancel(ApiEndpoint.REQUEST_WITHDRAW.getPath());
    }

    /**
     * A missing "success" counts as false. In that case the "error" text is itself passed through
     * extractErrorMessage, so "Error: limit reached" is shown as "limit reached". On success,
     * "data" must exist, be decryptable by StringEncryptionUtil and decrypt to a JSON object; any
     * failure there gives "Unable to process server response". Missing user_id or amount read as
     * 0, and a missing txnid as "".
     */
    public final void handleResponse(JSONObject response, WithdrawalCallback callback) {
        try {
            boolean success = response.optBoolean("success", false);
            if (!success) {
                callback.onError(extractErrorMessage(
                        response.optString("error", "Unknown error occurred"),
                        "Unknown error occurred"));
                return;
            }

            String encryptedData = response.getString("data");
            String decryptedJson = StringEncryptionUtil.decrypt(encryptedData);
            JSONObject payload = new JSONObject(decryptedJson);
            callback.onSuccess(new WithdrawalResult(
                    payload.optInt("user_id"),
                    payload.optString("txnid", ""),
                    payload.optInt("amount")));
        } catch (Exception e) {
            callback.onError("Unable to process server response");
        }
    }

    /**
     * Order of checks: null or blank gives the default; a JSON object gives "error", then
     * "message"; otherwise the prefix check runs; otherwise the text is returned unchanged.
     */
    public static String extractErrorMessage(String message, String defaultMessage) {
        if (message == null || message.trim().isEmpty()) {
            return defaultMessage;
        }

        try {
            JSONObject json = new JSONObject(message);
            if (json.has("error")) {
                return json.getString("error");
            }
            if (json.has("message")) {
                return json.getString("message");
            }
        } catch (Exception ignored) {
            // Body is not JSON.
        }

        // Lower-casing makes "ERROR:" and "error:" match as well. The 6-character prefix is then
        // cut and whitespace trimmed, so "error:  no funds" becomes "no funds".
        if (message.toLowerCase().startsWith("error:")) {
            return message.substring("Error:".length()).trim();
        }

        return message;
    }

    /**
     * Static forwarders to handleResponse and extractErrorMessage.
     */
    public static void dispatchResponse(WithdrawalService service, JSONObject response, WithdrawalCallback callback) {
        service.handleResponse(response, callback);
    }

    public static String readErrorMessage(String responseBody, String defaultMessage) {
        return extractErrorMessage(responseBody, defaultMessage);
    }
}
