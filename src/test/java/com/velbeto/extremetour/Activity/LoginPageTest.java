/*
 * Tests the login screen against the stub server. A correct login opens home as a fresh login and
 * stores tokens and the user id, and with remember me it stores the username but not the password.
 * A wrong password shows the error dialog, and a banned account shows the banned dialog, whose
 * close finishes the page. The logIn helper types the credentials and waits for either navigation
 * or a new result dialog.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import app.data.AuthTokenUtils;

import com.velbeto.extremetour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Log in, remember me, the banned and error dialogs (LoginViewModel's outcomes). */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    private static Dialog logIn(LoginPage page, String username, String password) {
        // The dialog shown before this attempt is kept, so a dialog left from an earlier attempt
        // cannot end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        page.usernameInput.setText(username);
        page.passwordInput.setText(password);
        page.loginButton.performClick();
        // The wait ends when the page starts navigating or when a newer dialog appears that is not
        // the progress dialog. After navigation the returned dialog may be an older one.
        waitFor(() -> page.isNavigating || (ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rightCredentialsOpenHomeAndTheUsernameIsRememberedButNotThePassword() {
        StubServer server = server();
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // Remember me starts checked, so this test covers the remembered path without clicking it.
        assertTrue(page.rememberMeCheck.isChecked());

        logIn(page, "rahim", "rahim123");

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("FRESH_LOGIN", false));
        assertTrue(page.isFinishing());
        assertEquals(1, server.hits("/auth_login_v2.php"));
        // The user id is read back from the stored token data and must match the stub server's id
        // for the account.
        assertEquals(server.user("rahim").id, AuthTokenUtils.getUserId(prefs()));
        assertTrue(prefs().getString("refresh_token", "").length() > 0);
        assertTrue(prefs().getBoolean("remember_me", false));

        // No stored preference value equals the password, whatever key it might have been saved
        // under.
        assertFalse(prefs().getAll().containsValue("rahim123"));

        // A second login page stands in for the next launch and must prefill only the username.
        LoginPage next = Robolectric.buildActivity(LoginPage.class).setup().get();
        assertEquals("rahim", next.usernameInput.getText().toString());
        assertEquals("", next.passwordInput.getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialogAndABannedAccountTheBannedDialog() {
        StubServer server = server();
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();

        Dialog error = logIn(page, "rahim", "wrong-password");
        assertEquals("Login Failed", text(error, R.id.dialog_error_title));
        assertEquals("Invalid username or password", text(error, R.id.dialog_error_message));
        error.findViewById(R.id.dialog_error_button).performClick();
        // Dismissing the error dialog keeps the page open for another try.
        assertFalse(page.isFinishing());

        Dialog banned = logIn(page, "jamal", "jamal123");
        assertEquals("Your account has been banned.", text(banned, R.id.bannedMessage));
        banned.findViewById(R.id.closeBannedDialogButton).performClick();
        assertTrue(page.isFinishing());
        // Two login requests, one per attempt: the banned answer comes from the login call itself.
        assertEquals(2, server.hits("/auth_login_v2.php"));
        assertTrue(server.user("jamal").banned);
        assertNull(prefs().getString("access_token", null));
        // Neither outcome started an activity and no token was stored, so a banned account gets no
        // session.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
