package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Cache helper using SharedPreferences for timestamp-based caching with ETag support.
 * Provides methods to cache and retrieve API responses with expiry durations and stored ETags.
 */
public class CacheHelper {
    /**
     * The cached body and its timestamp live in one preferences file (dataPrefsName); stored ETags
     * live in a separate file (etagPrefsName) under the bare endpoint key.
     */
    public static final String logTag = "CacheHelper";

    // Cache preferences name
    public static final String dataPrefsName = "APICache";
    public static final String etagPrefsName = "ETags";

    // Common cache durations
    public static final long MAX_AGE_DEFAULT = 10 * 60 * 1000;  // 10 minutes in milliseconds
    public static final long MAX_AGE_MEDIUM = 10 * 60 * 1000; // 10 minutes in milliseconds
    public static final long MAX_AGE_SHORT = 2 * 60 * 1000;    // 2 minutes in milliseconds
    public static final long MAX_AGE_LONG = 15 * 60 * 1000;    // 15 minutes in milliseconds
    public static final long MAX_AGE_MINUTE  = 60 * 1000;    // 1 minute in milliseconds
    public static final long MAX_AGE_TEN_MINUTES  = 10 * 60 * 1000;    // 10 minutes in milliseconds


    
    /**
     * Cache data with current timestamp
     * 
     * @param context Application context
     * @param endpoint API endpoint
     * @param data JSON data to cache
     * @param etag ETag from response (can be null)
     */
    public static void cacheData(Context context, String endpoint, String data, String etag) {
        SharedPreferences prefs = context.getSharedPreferences(dataPrefsName, Context.MODE_PRIVATE);
        SharedPreferences etagPrefs = context.getSharedPreferences(etagPrefsName, Context.MODE_PRIVATE);

        // Body and timestamp go through one editor, so both change together. apply() updates
        // memory at once and writes to disk in the background.
        prefs.edit()
             .putString(endpoint, data)
             .putLong(endpoint + "_time", System.currentTimeMillis())
             .apply();

        // Store ETag if provided
        if (etag != null) {
            etagPrefs.edit()
                    .putString(endpoint, etag)
                    .apply();
        }

        Log.d(logTag, "Cached data for: " + endpoint);
    }
    
    /**
     * Get cached data if it exists and is not older than the max age
     * 
     * @param context Application context
     * @param endpoint API endpoint
     * @param maxAgeMs Maximum age of cache in milliseconds (e.g., 3 * 60 * 1000 for 3 minutes)
     * @return Cached JSON data, or null if not available or expired
     */
    public static String getCachedData(Context context, String endpoint, long maxAgeMs) {
        SharedPreferences prefs = context.getSharedPreferences(dataPrefsName, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the age becomes the full current epoch time and fails
        // any realistic maxAgeMs.
        long cacheTime = prefs.getLong(endpoint + "_time", 0);
        
        // Check if cache is fresh enough
        if (System.currentTimeMillis() - cacheTime < maxAgeMs) {
            String cachedData = prefs.getString(endpoint, null);
            if (cachedData != null) {
                Log.d(logTag, "Using cached data for: " + endpoint);
                return cachedData;
            }
        }
        
        return null;
    }
    
    /**
     * Clear cache for a specific endpoint
     */
    public static void clearEndpoint(Context context, String endpoint) {
        SharedPreferences prefs = context.getSharedPreferences(dataPrefsName, Context.MODE_PRIVATE);
        SharedPreferences etagPrefs = context.getSharedPreferences(etagPrefsName, Context.MODE_PRIVATE);

        // The ETag is removed too, so the next request sends no If-None-Match for data that is no
        // longer stored.
        prefs.edit()
             .remove(endpoint)
             .remove(endpoint + "_time")
             .apply();

        etagPrefs.edit()
                .remove(endpoint)
                .apply();

        Log.d(logTag, "Cleared cache for: " + endpoint);
    }
    
    /**
     * Clear all cached data
     */
    public static void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(dataPrefsName, Context.MODE_PRIVATE);
        SharedPreferences etagPrefs = context.getSharedPreferences(etagPrefsName, Context.MODE_PRIVATE);

        // clear() removes every key in both files, including keys made for POST requests.
        prefs.edit().clear().apply();
        etagPrefs.edit().clear().apply();

        Log.d(logTag, "Cleared all cache");
    }

    /**
     * Get stored ETag for an endpoint
     *
     * @param context Application context
     * @param endpoint API endpoint
     * @return ETag string or null if not available
     */
    public static String getETag(Context context, String endpoint) {
        SharedPreferences etagPrefs = context.getSharedPreferences(etagPrefsName, Context.MODE_PRIVATE);
        return etagPrefs.getString(endpoint, null);
    }
}
