package app.data;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshManagerTest {
    private TokenRefreshManager manager;

    @Before
    public void setUp() {
        server();
        logIn("rahim", "rahim123");
        manager = TokenRefreshManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theAutomaticRefreshReplacesBothTokens() {
        String access = prefs().getString("access_token", null);
        String refresh = prefs().getString("refresh_token", null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        waitFor(() -> !refresh.equals(prefs().getString("refresh_token", refresh)));

        assertNotEquals(access, prefs().getString("access_token", null));
        assertEquals(1, AuthTokenUtils.getUserId(prefs()));
    }

    @Test
    public void aRefusedRefreshEndsASessionOlderThanSixtyDays() {
        prefs().edit().putString("refresh_token", "unknown")
                .putLong("last_login_time", System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000).commit();

        manager.attemptRefresh();
        waitFor(() -> prefs().getString("access_token", null) == null);

        assertNull(prefs().getString("refresh_token", null));
    }
}
