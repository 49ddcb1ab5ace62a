/*
 * Checks that, after login, advancing the main looper's clock by 25 minutes leads to a token
 * refresh. Both stored tokens must be replaced, and the new access token must still carry user id
 * 1.
 */
package app.data;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshManagerTest {

    @Test
    public void theAutomaticRefreshReplacesBothTokens() {
        server();
        logIn("rahim", "rahim123");
        String access = prefs().getString("access_token", null);
        String refresh = prefs().getString("refresh_token", null);

        // Moves the looper clock forward without real waiting, so any refresh due within 25
        // minutes is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        // The refresh may finish off the main thread, so the test waits for the refresh token to
        // change. Defaulting to the old value means a missing entry never counts as a change.
        waitFor(() -> !refresh.equals(prefs().getString("refresh_token", refresh)));

        assertNotEquals(access, prefs().getString("access_token", null));
        assertEquals(1, AuthTokenUtils.getUserId(prefs()));
    }
}
