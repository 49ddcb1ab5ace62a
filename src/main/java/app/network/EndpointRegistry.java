/*
 * Maps each server path to its ApiEndpoint and answers questions about that endpoint: public or
 * authenticated, cached, HTTP method, security and body type. Methods that take a path look up the
 * endpoint first and throw on unknown paths; methods that take an endpoint read from it directly.
 */
package app.network;

import com.velbeto.extremetour.data.network.ApiBodyType;
import com.velbeto.extremetour.data.network.ApiEndpoint;
import com.velbeto.extremetour.data.network.ApiHttpMethod;
import com.velbeto.extremetour.data.network.ApiSecurityType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class EndpointRegistry {
    /**
     * Filled once at class initialization and read-only afterwards.
     */
    public static final Map<String, ApiEndpoint> ENDPOINTS_BY_PATH = buildEndpointMap();

    public static boolean isPublic(ApiEndpoint endpoint) {
        return endpoint.isPublic();
    }

    public static boolean isPublicPath(String path) {
        return findEndpoint(path).isPublic();
    }

    public static boolean requiresAuth(ApiEndpoint endpoint) {
        return !endpoint.isPublic();
    }

    public static boolean requiresAuthForPath(String path) {
        return requiresAuth(findEndpoint(path));
    }

    public static boolean isCachedPath(String path) {
        return findEndpoint(path).isCached();
    }

    public static ApiHttpMethod getMethodForPath(String path) {
        return findEndpoint(path).getMethod();
    }

    public static ApiSecurityType getSecurityType(ApiEndpoint endpoint) {
        return endpoint.getSecurityType();
    }

    public static ApiSecurityType getSecurityTypeForPath(String path) {
        return findEndpoint(path).getSecurityType();
    }

    public static ApiBodyType getBodyTypeForPath(String path) {
        return findEndpoint(path).getBodyType();
    }

    public static Map<String, ApiEndpoint> buildEndpointMap() {
        Map<String, ApiEndpoint> endpoints = new HashMap<>();
        for (ApiEndpoint endpoint : ApiEndpoint.values()) {
            // If two endpoints share a path, the one later in values() order replaces the earlier
            // one.
            endpoints.put(endpoint.getPath(), endpoint);
        }
        return Collections.unmodifiableMap(endpoints);
    }

    /**
     * Lookup is an exact string match with no trimming, so "/me.php" is found, while "me.php" or a
     * path with a query string throws.
     */
    public static ApiEndpoint findEndpoint(String path) {
        ApiEndpoint endpoint = ENDPOINTS_BY_PATH.get(path);
        if (endpoint == null) {
            throw new IllegalArgumentException("Unknown API endpoint: " + path);
        }
        return endpoint;
    }
}
