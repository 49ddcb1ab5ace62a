/*
 * Fetches withdrawal settings with a GET that carries both the API key and the session's auth
 * header, and passes the raw JSON or the failure details straight to the caller. cancel() uses the
 * endpoint path as the request tag, matching requests that the gateway tagged the same way.
 */
package app.api;

import android.content.Context;

import app.data.SessionManager;
import app.network.ApiRequests;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

import org.json.JSONObject;

public final class WithdrawSettingsService {

    public interface SettingsCallback {
        void onSuccess(JSONObject response);

        void onError(int statusCode, String responseBody, Throwable throwable);
    }

    public final SessionManager session;
    public final ApiGateway gateway;

    public WithdrawSettingsService(Context context) {
        this.session = SessionManager.getInstance(context.getApplicationContext());
        this.gateway = DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl());
    }

    /**
     * Unlike the money-moving services, there is no access-token check before the call.
     */
    public void fetchSettings(SettingsCallback callback) {
        // The map from buildHeaders is mutable, so addAuthHeader can add the session header to it.
        // No Content-Type is set because there is no body.
        Map<String, String> headers = ApiKeyRequester.buildHeaders(ApiRequests.getApiKey(), false);
        session.addAuthHeader(headers);

        gateway.request(
                ApiEndpoint.WITHDRAW_SETTINGS,
                ApiRequests.buildUrl("/withdraw_settings.php"),
                null,
                "",
                headers,
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                        callback.onError(statusCode, responseBody, throwable);
                    }
                });
    }

    public void cancel() {
        gateway.cancel(ApiEndpoint.WITHDRAW_SETTINGS.getPath());
    }
}
