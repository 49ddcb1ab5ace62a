/*
 * Checks that login fails when requests are signed with a key other than the stub server's. The
 * native.apiKey system property is swapped before logIn. The failure must name the bad signature,
 * and no access token may be stored.
 */
package app.api;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.AuthFailure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {

    @Test
    public void aRequestSignedWithAnotherKeyIsRefused() {
        StubServer server = server();
        System.setProperty("native.apiKey", "another-key");
        try {
            AuthFailure failure = logIn("rahim", "rahim123");

            assertTrue(failure.message, failure.message.contains("Invalid request signature"));
            assertNull(prefs().getString("access_token", null));
        } finally {
            // Restored in finally so that a failed assertion does not leave the wrong key set for
            // later tests in the same JVM.
            System.setProperty("native.apiKey", server.apiKey());
        }
    }
}
