/*
 * Sends a JSON body to an endpoint with signed headers, adds either a bearer token or the API key,
 * and passes the reply straight to a ResultCallback. The signature input is the endpoint path and
 * the exact payload string that is sent, and the URL is built from the same path. The default
 * gateway uses the transport path, so the payload string, not the JSONObject, is what goes out.
 */
package app.api;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.network.ApiRequests;

import java.util.Map;

import org.json.JSONObject;

public final class SignedApiClient {

    public interface ResultCallback {
        void onSuccess(JSONObject response);

        void onError(int statusCode, String responseBody, Throwable error);
    }

    public final ApiGateway gateway;

    public SignedApiClient() {
        this(DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl()));
    }

    public SignedApiClient(ApiGateway gateway) {
        this.gateway = gateway;
    }

    public void sendWithToken(ApiEndpoint endpoint, JSONObject body, String token, ResultCallback callback) {
        // A null body is signed and sent as an empty string, so the signature and the sent body
        // match.
        String payload = body == null ? "" : body.toString();
        Map<String, String> headers = ApiRequests.createSignedHeaders(endpoint.getPath(), payload);
        // A blank token sends the request without an Authorization header rather than failing.
        if (token != null && !token.trim().isEmpty()) {
            // Added after signing, so the token is not among the signature's inputs.
            headers.put("Authorization", "Bearer " + token);
        }

        gateway.request(
                endpoint,
                ApiRequests.buildUrl(endpoint.getPath()),
                body,
                payload,
                headers,
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable error) {
                        callback.onError(statusCode, responseBody, error);
                    }
                }
        );
    }

    public void sendWithApiKey(ApiEndpoint endpoint, JSONObject body, boolean includeApiKey, ResultCallback callback) {
        String payload = body == null ? "" : body.toString();
        Map<String, String> headers = ApiRequests.createSignedHeaders(endpoint.getPath(), payload);
        // The key, like the token, is added after the signed headers are built.
        if (includeApiKey) {
            headers.put("API-Key", ApiRequests.getApiKey());
        }

        gateway.request(
                endpoint,
                ApiRequests.buildUrl(endpoint.getPath()),
                body,
                payload,
                headers,
                new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody, Throwable error) {
                        callback.onError(statusCode, responseBody, error);
                    }
                }
        );
    }
}
