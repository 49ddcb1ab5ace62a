/*
 * Serves JSON API responses through CacheHelper, answering from storage when possible and from the
 * network otherwise. Each read first asks CacheHelper for a body younger than the given age; a hit
 * that parses goes to the callback with fromCache true. On a miss, GETs for the five listed
 * endpoints go through a shared ApiClient, while other GETs, POSTs and token-authenticated GETs go
 * through the application's Volley queue. GETs send the stored ETag as If-None-Match, and a 304
 * reply is answered from the stored body whatever its age. Fresh responses are written back under
 * the endpoint or a body-derived key, which resets the timestamp.
 */
package app.data;

import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.RetrofitApiClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.Model.NativeUtils;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import com.android.volley.toolbox.JsonObjectRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * CachedAPIRequester with ETag support for 304 Not Modified responses.
 * Uses SharedPreferences with ETag headers added to Volley requests.
 * Server returns 304 when content hasn't changed, app uses cached data.
 */
public class CachedApiRequester {
    /**
     * Also used as the Volley tag on every request this class queues, so all of them can be
     * cancelled together by this tag.
     */
    public static final String LOG_TAG = "CachedAPIHelper";
    /**
     * Holds the application context taken in the constructor, so a long-lived requester does not
     * keep an Activity alive.
     */
    public final Context appContext;
    /**
     * Created lazily on the first transport fetch, using that call's base URL; later calls reuse
     * it.
     */
    public ApiClient publicTransport;
    
    /**
     * fromCache is true both for fresh cache hits and for bodies served after a 304, and false
     * when the body came from the network.
     */
    public interface ResponseCallback {
        void onSuccess(JSONObject response, boolean fromCache);
        void onError(String error);
    }

    /**
     * Throws on malformed text; callers either report the error or fall through to a network
     * fetch.
     */
    public static JSONObject parseJson(String body) throws Exception {
        return new JSONObject(body);
    }

    /**
     * Accepts only the three names that isPublicEndpoint lists; any other name throws, so check
     * with isPublicEndpoint first.
     */
    public static ApiEndpoint toPublicEndpoint(String endpoint) {
        if ("get_notice.php".equals(endpoint)) {
            return ApiEndpoint.GET_NOTICE;
        }
        if ("get_game_cards.php".equals(endpoint)) {
            return ApiEndpoint.GET_GAME_CARDS;
        }
        if ("get_banners.php".equals(endpoint)) {
            return ApiEndpoint.GET_BANNERS;
        }
        throw new IllegalArgumentException("Unsupported public cache endpoint: " + endpoint);
    }

    /**
     * Covers the same five names as isCacheableEndpoint, and fetchRouted only calls the transport
     * for those, so the throw is not reached along that path.
     */
    public static ApiEndpoint toEndpoint(String endpoint) {
        if (isPublicEndpoint(endpoint)) {
            return toPublicEndpoint(endpoint);
        }
        if ("get_support.php".equals(endpoint)) {
            return ApiEndpoint.GET_SUPPORT;
        }
        if ("get_total_match_count_new.php".equals(endpoint)) {
            return ApiEndpoint.GET_TOTAL_MATCH_COUNT;
        }
        throw new IllegalArgumentException("Unsupported cache endpoint: " + endpoint);
    }
    
    public CachedApiRequester(Context context) {
        this.appContext = context.getApplicationContext();
    }
    
    /**
     * Get with cache; on a cache miss or expired cache, fetches fresh data from the server
     */
    public void getWithCache(final String endpoint, long maxCacheTime, final ResponseCallback callback) {
        // Try to load from cache first
        String cachedData = CacheHelper.getCachedData(appContext, endpoint, maxCacheTime);
        
        // A stored body that is not valid JSON is logged and ignored, and the network fetch below
        // overwrites it.
        if (cachedData != null) {
            try {
                JSONObject json = new JSONObject(cachedData);
                Log.d(LOG_TAG, "Using cached data from cache key: " + endpoint);
                callback.onSuccess(json, true);
                return;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing cached data: " + e.getMessage());
            }
        }

        // Reached on a miss, on expiry, or when the stored text failed to parse.
        fetchRouted(endpoint, callback);
    }

    /**
     * For example, "get_banners.php" goes through the shared ApiClient, while "get_rules.php" is
     * not in either list and goes through Volley.
     */
    public final void fetchRouted(String endpoint, ResponseCallback callback) {
        if (isCacheableEndpoint(endpoint)) {
            fetchViaTransport(endpoint, callback);
            return;
        }
        fetchFromNetwork(endpoint, callback);
    }

    public static boolean isNotModified(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
    }
    
    public final void fetchViaTransport(final String endpoint, final ResponseCallback callback) {
        // The base URL is rebuilt from the native value on every call rather than being stored.
        String base = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String url = base + "/" + endpoint;
        ApiEndpoint ep = toEndpoint(endpoint);

        Log.d(LOG_TAG, "Making Retrofit cache request to: " + url);

        // A GET sends an empty body; headers carry If-None-Match and, for some endpoints, the API
        // key.
        getPublicReadTransport(base).enqueue(ep, url, "", getGetHeaders(endpoint), new ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String body) {
                try {
                    JSONObject json = parseJson(body);
                    // Stores the re-serialized JSON rather than the raw body; passing a null ETag
                    // leaves any ETag already stored for this endpoint unchanged.
                    CacheHelper.cacheData(appContext, endpoint, json.toString(), null);
                    callback.onSuccess(json, false);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Malformed cache response from " + endpoint + ": " + e.getMessage());
                    callback.onError("Malformed response: " + e.getMessage());
                }
            }

            @Override
            public void onError(int statusCode, String body, Throwable throwable) {
                // A 304 is answered from storage only when a parseable body exists. With nothing
                // stored, a 304 becomes "HTTP 304 Error: " plus the body.
                if (isNotModified(statusCode) && tryCachedFallback(endpoint, callback)) {
                    return;
                }
                callback.onError(getErrorMessage(statusCode, body, throwable));
            }
        });
    }

    /**
     * The baseUrl argument matters only on the first call; after that the existing client is
     * returned unchanged.
     */
    private ApiClient getPublicReadTransport(String baseUrl) {
        if (publicTransport == null) {
            publicTransport = new RetrofitApiClient(baseUrl);
        }
        return publicTransport;
    }

    public final void fetchFromNetwork(String endpoint, final ResponseCallback callback) {
        String base = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String url = base + "/" + endpoint;

        Log.d(LOG_TAG, "Making network request to: " + url);

        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> onGetSuccess(endpoint, callback, response),
                error -> onGetError(endpoint, callback, error)) {
            // Volley reads headers when it dispatches the request, so the ETag is looked up at
            // send time rather than at enqueue time.
            @Override
            public Map<String, String> getHeaders() {
                return getGetHeaders(endpoint);
            }
        };
        request.setTag(LOG_TAG);
        KFFApplication.requestQueueFrom(appContext).add(request);
    }

    /**
     * These are the names sent without the API-Key header, because needsApiKeyForEndpoint matches
     * none of them.
     */
    public static boolean isPublicEndpoint(String endpoint) {
        return "get_notice.php".equals(endpoint)
                || "get_game_cards.php".equals(endpoint)
                || "get_banners.php".equals(endpoint);
    }

    /**
     * Both names match needsApiKeyForEndpoint, so their GETs carry the API-Key header.
     */
    public static boolean isPrivateEndpoint(String endpoint) {
        return "get_support.php".equals(endpoint)
                || "get_total_match_count_new.php".equals(endpoint);
    }

    public static boolean isCacheableEndpoint(String endpoint) {
        return isPublicEndpoint(endpoint) || isPrivateEndpoint(endpoint);
    }

    /**
     * Long.MAX_VALUE makes any stored body count as fresh. When no timestamp is stored it reads as
     * 0, the age check still passes, and the null body yields false. Returns false, so the caller
     * reports the error, when nothing is stored or the stored text does not parse.
     */
    public final boolean tryCachedFallback(String endpoint, ResponseCallback callback) {
        String cachedData = CacheHelper.getCachedData(appContext, endpoint, Long.MAX_VALUE);
        if (cachedData != null) {
            try {
                JSONObject json = parseJson(cachedData);
                callback.onSuccess(json, true);
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing cached data after 304: " + e.getMessage());
            }
        }
        return false;
    }
    
    /**
     * POST with cache support - handles caching POST request responses
     * @param endpoint The cache key endpoint
     * @param requestBody The POST request body
     * @param maxCacheTime Maximum cache time in milliseconds
     * @param callback Response callback
     */
    public void postWithCache(final String endpoint, final JSONObject requestBody, 
                            long maxCacheTime, final ResponseCallback callback) {
        // Generate a cache key that includes request body for uniqueness
        String cacheKey = buildCacheKey(endpoint, requestBody);
        
        // The key is derived from the body, so the same endpoint with different bodies keeps
        // separate entries.
        Log.d(LOG_TAG, "POST Cache key: " + cacheKey + " for request: " + requestBody.toString());
        
        // Try to load from cache first
        String cachedData = CacheHelper.getCachedData(appContext, cacheKey, maxCacheTime);
        
        // A hit skips the network entirely; an unparseable entry falls through to a POST whose
        // response replaces it.
        if (cachedData != null) {
            try {
                JSONObject json = new JSONObject(cachedData);
                Log.d(LOG_TAG, "Using cached data from cache key: " + cacheKey);
                callback.onSuccess(json, true);
                // Logged after the callback, so it runs only if onSuccess returns normally.
                Log.d(LOG_TAG, "Response from Server:"+json.toString());
                return;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing cached POST data: " + e.getMessage());
            }
        }
        
        // Cache miss or expired, fetch fresh data via POST
        postToNetwork(endpoint, requestBody, cacheKey, callback);
    }
    
    /**
     * Get with authentication and caching - for JWT-based endpoints
     * @param endpoint API endpoint
     * @param maxCacheTime Maximum cache time in milliseconds
     * @param callback Response callback
     */
    public void getAuthenticatedWithCache(final String endpoint, long maxCacheTime, 
                                        final ResponseCallback callback) {
        // The token is read on every call; without it the method fails before the cache is
        // checked, so even a cached body is not returned.
        SharedPreferences prefs = appContext.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", null);
        
        if (accessToken == null) {
            callback.onError("No access token available");
            return;
        }
        
        // Try to load from cache first
        String cachedData = CacheHelper.getCachedData(appContext, endpoint, maxCacheTime);
        
        if (cachedData != null) {
            try {
                JSONObject json = new JSONObject(cachedData);
                Log.d(LOG_TAG, "Using cached JWT data from cache key: " + endpoint);
                callback.onSuccess(json, true);
                return;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing cached JWT data: " + e.getMessage());
            }
        }
        
        // Cache miss or expired, fetch fresh data using JWT token
        String base = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        // Uses the endpoint name both as part of the URL and as the cache and ETag key.
        String url = base + "/" + endpoint;
        
        Request<JSONObject> request = new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            response -> onJwtSuccess(endpoint, callback, response),
            error -> onJwtError(endpoint, callback, error)
        ) {
            // Sends the bearer token with every request, plus If-None-Match when an ETag is stored
            // for this endpoint.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Content-Type", "application/json");

                // Add ETag for 304 support
                String etag = CacheHelper.getETag(appContext, endpoint);
                if (etag != null) {
                    headers.put("If-None-Match", etag);
                }

                return headers;
            }
        };
        
        request.setTag(LOG_TAG);
        KFFApplication.requestQueueFrom(appContext).add(request);
    }
    
    /**
     * Helper method to get error message with status code logging
     */
    private String getErrorMessage(VolleyError error) {
        // A null networkResponse means no HTTP reply arrived, for example a timeout or no
        // connection, so only the exception message is available.
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            // Decodes the raw bytes with the platform default charset. Example: a 404 with body
            // "x" yields "HTTP 404 Error: x".
            String responseBody = new String(error.networkResponse.data);
            
            Log.e(LOG_TAG, "HTTP " + statusCode + " Response: " + responseBody);
            
            // Handle specific HTTP status codes
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return "API Key Authentication Failed";
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    return "Server Error: " + responseBody;
                default:
                    return "HTTP " + statusCode + " Error: " + responseBody;
            }
        } else {
            return "Network error occurred: " + error.getMessage();
        }
    }

    private String getErrorMessage(int statusCode, String body, Throwable throwable) {
        // A positive status means an HTTP reply arrived; zero or below is treated as a transport
        // failure, and a null throwable leaves an empty detail after the colon.
        if (statusCode > 0) {
            Log.e(LOG_TAG, "HTTP " + statusCode + " Response: " + body);
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return "API Key Authentication Failed";
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    return "Server Error: " + body;
                default:
                    return "HTTP " + statusCode + " Error: " + body;
            }
        }
        return "Network error occurred: " + (throwable != null ? throwable.getMessage() : "");
    }

    private Map<String, String> getGetHeaders(String endpoint) {
        Map<String, String> headers = new HashMap<>();

        // Any stored ETag is sent for every GET, whether or not the endpoint needs the API key.
        String etag = CacheHelper.getETag(appContext, endpoint);
        if (etag != null) {
            headers.put("If-None-Match", etag);
        }

        // For example, "get_total_match_count_new.php" gets API-Key and Content-Type headers,
        // while "get_notice.php" gets only the ETag header, if any.
        if (needsApiKeyForEndpoint(endpoint)) {
            String apiKey = NativeUtils.getApiKey();
            headers.put("API-Key", StringEncryptionUtil.decrypt(apiKey));
            headers.put("Content-Type", "application/json");
            Log.d(LOG_TAG, "Adding API-Key header for endpoint: " + endpoint);
        }

        return headers;
    }
    
    /**
     * Check if an endpoint needs API key authentication
     */
    public final boolean needsApiKeyForEndpoint(String endpoint) {
        // List of endpoints that require API key authentication
        return endpoint.contains("total_match_count") || 
               endpoint.contains("get_support") || 
               endpoint.contains("get_rules") ||
               endpoint.contains("topusers");
    }

    
    /**
     * Clear all cached API responses
     */
    public void clearAllCache() {
        // Removes every data entry, timestamp and ETag, including keys written by postWithCache.
        CacheHelper.clearAll(appContext);
    }
    
    /**
     * Clear cache for a specific endpoint
     */
    public void clearCache(String endpoint) {
        // Matches keys exactly, so entries stored under POST keys derived from this endpoint are
        // not removed.
        CacheHelper.clearEndpoint(appContext, endpoint);
    }
    
    /**
     * Clear cache for game rules of a specific game type
     */
    public void clearRulesCache(String gameType) {
        // Clear the cache key used for this game type
        String cacheKey = "get_rules.php_game_" + gameType;
        // Matches the key buildCacheKey produces for a rules POST: game type "abc" gives
        // "get_rules.php_game_abc".
        CacheHelper.clearEndpoint(appContext, cacheKey);
        
        // Also clear old cache format if it exists
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("game_type", gameType);
            // The older key format strips spaces, quotes and braces from the JSON text, so
            // {"game_type":"abc"} becomes "get_rules.php_game_type:abc".
            String oldCacheKey = "get_rules.php_" + 
                requestBody.toString().replace(" ", "").replace("\"", "").replace("{", "").replace("}", "");
            CacheHelper.clearEndpoint(appContext, oldCacheKey);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error clearing old cache format: " + e.getMessage());
        }
        
        Log.d(LOG_TAG, "Cleared rules cache for game type: " + gameType);
    }
    
    /**
     * Build cache key for POST requests that includes request body
     */
    public final String buildCacheKey(String endpoint, JSONObject requestBody) {
        // For a rules request only game_type is used, so other body fields do not change the key.
        try {
            String requestStr = requestBody.toString();
            // Special handling for get_rules.php which uses simple game_game_type pattern
            if (endpoint.contains("get_rules") && requestBody.has("game_type")) {
                // getString can throw if the value cannot be read as a string, which sends control
                // to the catch below.
                return endpoint + "_game_" + requestBody.getString("game_type");
            }
            // For other endpoints, use hash-based approach
            return endpoint + "_" + Math.abs(requestStr.hashCode());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error generating cache key: " + e.getMessage());
            // The fallback key embeds the current time, so each such call writes a fresh entry.
            return endpoint + "_" + System.currentTimeMillis(); // Fallback
        }
    }
    
    /**
     * Post request to network with caching
     */
    public final void postToNetwork(String endpoint, JSONObject requestBody, 
                             String cacheKey, ResponseCallback callback) {
        String base = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL());
        String url = base + "/" + endpoint;

        try {
            Log.d(LOG_TAG, "RequestBody:"+requestBody.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Making POST request to: " + url);
        
        // The body is sent as JSON; unlike GETs, no If-None-Match header is sent, so POST
        // responses are never 304-revalidated.
        Request<JSONObject> request = new JsonObjectRequest(
            Request.Method.POST,
            url,
            requestBody,
            response -> onPostSuccess(cacheKey, callback, response),
            error -> onPostError(callback, error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");

                // Add API key header for endpoints that need it
                if (needsApiKeyForEndpoint(endpoint)) {
                    String apiKey = NativeUtils.getApiKey();
                    headers.put("API-Key", StringEncryptionUtil.decrypt(apiKey));
                    Log.d(LOG_TAG, "Adding API-Key header for POST endpoint: " + endpoint);
                }

                return headers;
            }
        };
        request.setTag(LOG_TAG);
        KFFApplication.requestQueueFrom(appContext).add(request);
    }
    
    // POST success handler - caches fresh data
    public final void onPostSuccess(String cacheKey, ResponseCallback callback, JSONObject response) {
        // Stored under cacheKey rather than the endpoint, so a later postWithCache with the same
        // key and body can find it.
        String dataStr = response.toString();
        // Cache the fresh response with current timestamp
        CacheHelper.cacheData(appContext, cacheKey, dataStr, null);
        Log.d(LOG_TAG, "Cached fresh data to cache key: " + cacheKey);
        callback.onSuccess(response, false);
    }

    // Error handlers
    public final void onPostError(ResponseCallback callback, VolleyError error) {
        // POST errors get no 304 handling and go straight to the generic message.
        callback.onError(getErrorMessage(error));
    }

    // GET success handler - caches fresh data
    public final void onGetSuccess(String endpoint, ResponseCallback callback, JSONObject response) {
        // Writing here resets the timestamp, so the next getWithCache within maxCacheTime is a
        // hit.
        CacheHelper.cacheData(appContext, endpoint, response.toString(), null);
        callback.onSuccess(response, false);
    }

    public final void onGetError(String endpoint, ResponseCallback callback, VolleyError error) {
        // Mirrors the transport path: only a 304 with a usable stored body short-circuits, and
        // every other failure gets the generic message.
        if (error.networkResponse != null && isNotModified(error.networkResponse.statusCode) && tryCachedFallback(endpoint, callback)) {
            return;
        }
        callback.onError(getErrorMessage(error));
    }

    public final void onJwtSuccess(String endpoint, ResponseCallback callback, JSONObject response) {
        // Keyed by endpoint alone, so the same entry serves getWithCache calls for that endpoint.
        CacheHelper.cacheData(appContext, endpoint, response.toString(), null);
        callback.onSuccess(response, false);
    }

    public final void onJwtError(String endpoint, ResponseCallback callback, VolleyError error) {
        // A 304 serves the stored body, as onGetError does. 401 gets its own message. Any other
        // status goes through the generic error message.
        if (error.networkResponse != null && isNotModified(error.networkResponse.statusCode) && tryCachedFallback(endpoint, callback)) {
            return;
        }
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // This 401 message differs from getErrorMessage's "API Key Authentication Failed", so
            // callers can tell a token failure from an API-key failure.
            callback.onError("Authentication required");
        } else {
            callback.onError(getErrorMessage(error));
        }
    }

}
