/*
 * Captures one call as its endpoint, full URL, body and headers. Whether the endpoint is public or
 * needs authentication is decided from EndpointRegistry when the object is built.
 */
package app.network;

import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.Collections;
import java.util.Map;

public final class ApiRequest {

    public final ApiEndpoint endpoint;
    public final String url;
    public final Map<String, String> headers;
    public final String rawBody;
    public final boolean publicEndpoint;

    public ApiRequest(
            ApiEndpoint endpoint,
            String url,
            String rawBody,
            Map<String, String> headers) {
        this.endpoint = endpoint;
        this.url = url;
        // A null body is stored as an empty string, so getRawBody never returns null.
        this.rawBody = rawBody == null ? "" : rawBody;
        // Headers are copied and then wrapped read-only, so later edits to the caller's map do not
        // show here, and a null map becomes an empty one.
        this.headers = Collections.unmodifiableMap(RequestHeaders.copyHeaders(headers));
        this.publicEndpoint = EndpointRegistry.isPublic(endpoint);
    }

    public static ApiRequest create(

            ApiEndpoint endpoint,
            String rawBody,
            Map<String, String> headers) {

        // The URL is the decrypted base URL followed by the endpoint path, with no separator
        // added.
        String url = ApiRequests.buildUrl(endpoint.getPath());

        return new ApiRequest(
                endpoint,
                url,
                rawBody,
                headers
        );
    }

    public ApiEndpoint getEndpoint() {
        return endpoint;
    }

    public String getUrl() {
        return url;
    }

    public String getRawBody() {
        return rawBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isPublic() {
        return publicEndpoint;
    }

    public boolean requiresAuth() {
        return !publicEndpoint;
    }
}
