/*
 * Exercises MyProfileSection against the stub server. It covers loading the user's fields, saving
 * a changed username and phone, and changing the password along with the stored token that changes
 * with it. It also covers the refusals for a taken username, a wrong current password and unequal
 * new passwords. Stored values are read back from the server's records with user(...), so each
 * check covers what was saved, not only what the screen shows.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileSectionTest {

    @Test
    public void loadsTheFieldsSavesThemAndChangesThePassword() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        MyProfileSection screen = Robolectric.buildActivity(MyProfileSection.class).setup().get();

        // A non-empty email field is the sign that the profile response has been applied to the
        // inputs.
        waitFor(() -> screen.emailInput.getText().length() > 0);
        assertEquals("rahim", screen.usernameInput.getText().toString());
        assertEquals("rahim@example.com", screen.emailInput.getText().toString());
        assertEquals("01711000001", screen.phoneInput.getText().toString());

        screen.usernameInput.setText("rahim_pro");
        screen.phoneInput.setText("01999000111");
        screen.saveButton.performClick();
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("01999000111", server.user("rahim_pro").phone);
        // The save button comes back enabled when the save's round trip ends, so the fields are
        // read only after that.
        waitFor(screen.saveButton::isEnabled);
        assertEquals("rahim_pro", screen.usernameInput.getText().toString());
        assertEquals("01999000111", screen.phoneInput.getText().toString());

        // Kept so the password change can be shown to replace the stored token.
        String oldToken = prefs().getString("access_token", null);
        screen.currentPasswordInput.setText("rahim123");
        screen.newPasswordInput.setText("secret99");
        screen.confirmPasswordInput.setText("secret99");
        screen.changePasswordButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Password updated successfully."));
        // A successful change clears the current-password field.
        assertEquals("", screen.currentPasswordInput.getText().toString());
        assertEquals("secret99", server.user("rahim_pro").password);
        assertNotEquals(oldToken, prefs().getString("access_token", null));

        // The stored token is the live one: the next save goes through with it.
        screen.phoneInput.setText("01999000222");
        screen.saveButton.performClick();
        waitFor(() -> "01999000222".equals(server.user("rahim_pro").phone));
        assertNotNull(logIn("rahim_pro", "rahim123"));
        assertNull(logIn("rahim_pro", "secret99"));
    }

    @Test
    public void aTakenUsernameAWrongPasswordAndUnequalNewPasswordsAreRefused() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        MyProfileSection screen = Robolectric.buildActivity(MyProfileSection.class).setup().get();
        waitFor(() -> screen.emailInput.getText().length() > 0);

        // Another stub account already uses this name, so the save is refused and the server's
        // username stays unchanged.
        screen.usernameInput.setText("karim");
        screen.saveButton.performClick();
        waitFor(() -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("rahim", server.user("rahim").username);

        screen.currentPasswordInput.setText("wrong-one");
        screen.newPasswordInput.setText("secret99");
        screen.confirmPasswordInput.setText("secret99");
        screen.changePasswordButton.performClick();
        waitFor(() -> "Current password is incorrect".equals(ShadowToast.getTextOfLatestToast()));

        // The mismatch check is local: the toast is read without waiting, and the request count
        // and stored password must not change.
        int requests = server.hits("/fetch_user_update.php");
        screen.currentPasswordInput.setText("rahim123");
        // The new password is still secret99 from the previous attempt, so only the confirmation
        // differs.
        screen.confirmPasswordInput.setText("secret98");
        screen.changePasswordButton.performClick();
        assertEquals("New password and confirm password do not match", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.hits("/fetch_user_update.php"));
        assertEquals("rahim123", server.user("rahim").password);
    }
}
