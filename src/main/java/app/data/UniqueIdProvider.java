/*
 * Returns a random UUID string that is created on first use, persisted in SharedPreferences, and
 * cached in a static field for the rest of the process. The method is synchronized, so concurrent
 * first calls produce a single ID.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueIdProvider {

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    public static final String PREF_NAME = "PREF_UNIQUE_ID";
    public static String uniqueId;

    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString(PREF_NAME, null);
            if (uniqueId == null) {
                // apply writes in the background, but the value is already held in uniqueId, so
                // calls in the same process return it at once.
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_NAME, uniqueId);
                editor.apply();
            }
        }

        return uniqueId;
    }

}
