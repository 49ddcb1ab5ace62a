/*
 * Sends requests authorized with a bearer token, optionally with the API key as well. GET variants
 * append a normalized query and send no body. POST variants send the JSON body, use its serialized
 * form as the signature body, and add no query. All four go through dispatch, which builds the URL
 * and relays the gateway results unchanged to ResponseCallback.
 */
package app.api;

import app.network.ApiRequests;
import app.network.HeaderFactory;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Map;

import org.json.JSONObject;

public final class AuthorizedApiClient {

    public final ApiGateway gateway;

    public AuthorizedApiClient() {
        this(DefaultApiGateway.forBaseUrl(ApiRequests.getWebsiteUrl()));
    }

    public AuthorizedApiClient(ApiGateway gateway) {
        this.gateway = gateway;
    }

    public interface ResponseCallback {
        void onSuccess(JSONObject response);

        void onFailure(int statusCode, String responseBody, Throwable throwable);
    }

    public void getWithToken(
            ApiEndpoint endpoint,
            String queryParams,
            String accessToken,
            ResponseCallback callback) {
        // Headers carry only the bearer token; the request has no body and an empty signature
        // string.
        dispatch(endpoint, normalizeQuery(queryParams), null, "", HeaderFactory.bearerHeaders(accessToken), callback);
    }

    public void postWithToken(
            ApiEndpoint endpoint,
            JSONObject jsonBody,
            String accessToken,
            ResponseCallback callback) {
        // A null body gives an empty signature string instead of throwing; the null body itself is
        // still passed on.
        String signatureBody = jsonBody == null ? "" : jsonBody.toString();
        dispatch(endpoint, "", jsonBody, signatureBody, HeaderFactory.bearerHeaders(accessToken), callback);
    }

    public void getWithTokenAndApiKey(
            ApiEndpoint endpoint,
            String queryParams,
            String accessToken,
            ResponseCallback callback) {
        dispatch(
                endpoint,
                normalizeQuery(queryParams),
                null,
                "",
                HeaderFactory.apiKeyAndBearerHeaders(ApiRequests.getApiKey(), accessToken),
                callback);
    }

    public void postWithTokenAndApiKey(
            ApiEndpoint endpoint,
            JSONObject jsonBody,
            String accessToken,
            ResponseCallback callback) {
        String signatureBody = jsonBody == null ? "" : jsonBody.toString();
        dispatch(
                endpoint,
                "",
                jsonBody,
                signatureBody,
                HeaderFactory.apiKeyAndBearerHeaders(ApiRequests.getApiKey(), accessToken),
                callback);
    }

    /**
     * Has an effect only if the tag matches one the gateway assigned to a pending request.
     */
    public void cancel(Object tag) {
        gateway.cancel(tag);
    }

    /**
     * The query must already be normalized, since it is appended as is. Callers pass either "" or
     * a "?"-prefixed string, so an endpoint with query "a=1" becomes the built path URL followed
     * by "?a=1".
     */
    public final void dispatch(
            ApiEndpoint endpoint,
            String query,
            JSONObject jsonBody,
            String signatureBody,
            Map<String, String> headers,
            ResponseCallback callback) {
        String finalUrl = ApiRequests.buildUrl(endpoint.getPath()) + query;
        gateway.request(endpoint, finalUrl, jsonBody, signatureBody, headers, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable throwable) {
                callback.onFailure(statusCode, responseBody, throwable);
            }
        });
    }

    /**
     * Returns "" for null or empty input and adds a leading "?" only when the query lacks one.
     */
    public static String normalizeQuery(String query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        return query.startsWith("?") ? query : "?" + query;
    }
}
