/*
 * Drives real screens against the stub server to check how the app keeps or ends a session. One
 * test expires the tokens so the match list is rejected, then accepts the session-expired dialog's
 * offer to refresh. Another backdates the login past sixty days and lets the periodic refresh
 * fail, which must clear the token so home sends the player to the login page. A third uses the
 * logout button. The helpers build the home screen with the notification permission already
 * granted and check how the login page is opened.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.data.TokenRefreshManager;

import com.velbeto.extremetour.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Session upkeep through the screens: the session-expired dialog (BaseActivity), the 60-day end, logout. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** Home, on a device where notifications are allowed. */
    private static MainActivity home(Intent intent) {
        // Granting the permission first keeps MainActivity from starting the permission request,
        // which would otherwise be the next started activity in place of the login page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void assertLoginPageOpens(Activity from) {
        // Takes the oldest activity start not yet read, so the login page must be the first start
        // after the setup being checked.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
        // The clear-task flag drops the old screens, so back from the login page cannot return to
        // a session that has ended.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
    }

    @Test
    public void aRejectedMatchListOffersARefreshThatGetsNewTokensAndReloadsIt() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        // Keeps the token issued at login so the test can show that the refresh replaced it.
        String expired = prefs().getString("access_token", null);
        server.expireTokens();

        MatchActivity matches = Robolectric.buildActivity(MatchActivity.class,
                new Intent().putExtra("type", "freefire").putExtra("toolbar_title", "Free Fire")).setup().get();
        // The match request fails on the server's side, so the dialog comes up asynchronously and
        // the list stays empty until the refresh.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expiredDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session Expired", shadowOf(expiredDialog).getTitle().toString());
        assertTrue(matches.adapter.getCurrentMatches().isEmpty());

        expiredDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !matches.adapter.getCurrentMatches().isEmpty());

        assertEquals("Session refreshed successfully", ShadowToast.getTextOfLatestToast());
        assertNotEquals(expired, prefs().getString("access_token", null));
        // One refresh call and a second match fetch show that the positive button refreshes once
        // and reloads the list once. The first fetch was the rejected one.
        assertEquals(1, server.hits("/auth_refresh_v2.php"));
        assertEquals(2, server.hits("/get_matches_new.php"));
        assertTrue(matches.adapter.getCurrentMatches().stream().anyMatch(m -> m.matchNo == 101));
    }

    @Test
    public void aFailedRefreshPastSixtyDaysEndsTheSessionAndHomeOpensTheLoginPage() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        // Puts the login 61 days back, one day past the sixty-day limit. commit() writes it
        // synchronously, before the refresh reads it.
        prefs().edit().putLong("last_login_time", System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000).commit();
        server.expireToken(prefs().getString("refresh_token", null));

        // Advancing the main looper by one refresh interval starts the periodic refresh. With the
        // refresh token expired it fails, and past sixty days that clears the access token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TokenRefreshManager.REFRESH_INTERVAL_MS));
        waitFor(() -> prefs().getString("access_token", null) == null);
        assertEquals(1, server.hits("/auth_refresh_v2.php"));

        MainActivity home = home(new Intent());
        assertLoginPageOpens(home);
        // No notice request shows that home redirects before it loads any of its content.
        assertEquals(0, server.hits("/get_notice.php"));
    }

    @Test
    public void logoutClearsTheSession() {
        server();
        logIn("rahim", "rahim123");
        // FRESH_LOGIN marks a start that follows a login. MainActivityTest shows that such a start
        // skips the user-status check.
        MainActivity home = home(new Intent().putExtra("FRESH_LOGIN", true));

        home.findViewById(R.id.logout_button).performClick();

        assertLoginPageOpens(home);
        assertNull(prefs().getString("access_token", null));
        assertNull(prefs().getString("refresh_token", null));
        // Logout also clears remember_me, so the next login page no longer behaves as remembered.
        assertFalse(prefs().getBoolean("remember_me", false));
    }
}
