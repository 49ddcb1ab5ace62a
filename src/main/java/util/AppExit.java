/*
 * Wraps Activity.finishAffinity so any screen can leave the app with one static call.
 */
package util;

import android.app.Activity;

/**
 * Leaves the app: closes the given activity and every activity below it in its task.
 */
public final class AppExit {

    public static void close(Activity activity) {
        activity.finishAffinity();
    }
}
