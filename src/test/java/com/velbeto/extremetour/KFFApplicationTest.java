/*
 * Checks the application class that Robolectric creates from the manifest: its session manager
 * exists and its token refresh service is the TokenRefreshManager singleton. A refresh is not
 * scheduled at first start without a token. Running onCreate again after an access token has been
 * stored schedules one.
 */
package com.velbeto.extremetour;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.data.TokenRefreshManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KFFApplicationTest {

    @Test
    public void startsFromTheManifestAndRefreshesAStoredSession() {
        KFFApplication app = (KFFApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSessionManager());
        assertSame(app.getTokenRefreshService(), TokenRefreshManager.getInstance(app));
        assertFalse(app.getTokenRefreshService().isScheduled);

        app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit()
                .putString("access_token", "stored-token").commit();
        // onCreate is called by hand because the application already ran it before the token was
        // stored.
        app.onCreate();

        assertTrue(app.getTokenRefreshService().isScheduled);
    }
}
