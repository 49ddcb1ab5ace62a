/*
 * Takes the device snapshot once at start-up by calling DeviceInfo.get and discarding its return
 * value.
 */
package startup;

import android.app.Application;

import app.data.DeviceInfo;

/**
 * Start-up work that runs first in Application.onCreate: the device snapshot that the request
 * signing and fingerprint code read is taken once here.
 */
public final class AppInitializer {

    public static void initialize(Application application) {
        DeviceInfo.get(application);
    }
}
