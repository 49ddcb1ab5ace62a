/*
 * Static helpers that start cached GET requests through CachedApiRequester, plus a check that asks
 * CacheHelper whether a key currently has data. Each call builds a new requester from the given
 * Context.
 */
package app.data;

import android.content.Context;

import org.json.JSONObject;

public class CachedRequests {
    
    /**
     * Initialize the cached API requester
     */
    public static void initClient(Context context) {
        new CachedApiRequester(context);
    }
    
    /**
     * Refresh banners data
     */
    public static void refreshBanners(Context context) {
        CachedApiRequester requester = new CachedApiRequester(context);
        // Cache banners for 10 minutes (600000ms)
        requester.getWithCache("get_banners.php", CacheHelper.MAX_AGE_TEN_MINUTES, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean isCached) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }
    
    /**
     * Refresh my matches data (authenticated)
     */
    public static void refreshMyMatches(Context context) {
        CachedApiRequester requester = new CachedApiRequester(context);
        // Cache my matches for 45 seconds (45000ms)
        requester.getAuthenticatedWithCache("get_my_matches.php", 45000L, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean isCached) {
            }

            @Override
            public void onError(String error) {
                if (error.equals("Authentication required")) {
                }
            }
        });
    }
    
    /**
     * Check if data is available in cache
     */
    public static boolean hasCachedData(Context context, String cacheKey) {
        // Passes the ten-minute age for every key, not the 45-second age used when refreshing my
        // matches. The result is true only when CacheHelper returns non-null.
        return CacheHelper.getCachedData(context, cacheKey, CacheHelper.MAX_AGE_TEN_MINUTES) != null;
    }
}
