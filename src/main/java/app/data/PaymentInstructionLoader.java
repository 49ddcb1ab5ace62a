/*
 * Fetches payment instructions through ApiKeyRequester and hands the caller either the response's
 * "data" array or an error string via PaymentInstructionCallback. Either outcome arrives through
 * the callback, never as a return value.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.api.ApiKeyRequester;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentInstructionLoader {
    
    public static void loadPaymentInstructions(Context context, PaymentInstructionCallback callback) {
        ApiKeyRequester requester = new ApiKeyRequester();
        requester.requestWithoutQuery(ApiEndpoint.PAYMENT_INSTRUCTION, false, new ApiKeyRequester.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // getBoolean and getJSONArray throw if "success" or "data" is missing or has
                    // the wrong type; the catch below turns that into an error message.
                    if (response.getBoolean("success")) {
                        JSONArray data = response.getJSONArray("data");
                        callback.onSuccess(data);
                    } else {
                        // When "success" is false, the server's "message" is passed on unchanged.
                        callback.onError(response.getString("message"));
                    }
                } catch (Exception e) {
                    callback.onError("Error parsing response: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorResponse, Throwable error) {
                // Logs the throwable if one exists, otherwise the raw error body; the caller only
                // ever sees the fixed text "Network error".
                Log.e("AdminLoginError", "Network Error: " + (error != null ? error.toString() : errorResponse));
                callback.onError("Network error");
            }
        });
    }
    
    public interface PaymentInstructionCallback {
        void onSuccess(JSONArray data);
        void onError(String message);
    }
}
