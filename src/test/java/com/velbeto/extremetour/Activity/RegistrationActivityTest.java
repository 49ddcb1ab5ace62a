/*
 * Tests sign-up against the stub server. The activity's onCreate stops at its authorisation check
 * in this build. So form() rebuilds the state onCreate would set past that check, and register()
 * repeats what the Register button does; form() must come before register(). One test confirms the
 * check refuses with a dialog and sends no request. The others cover an account that is created
 * and opens home as a fresh login, and a duplicate username that is answered with an error dialog
 * after local validation has first caught an empty phone.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import app.data.AuthTokenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import res.AppResources;
import stubserver.StubServer;

/** Sign-up. The screen's own onCreate refuses this build; the form is then set up as it is behind the gate. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /** Created (and refused by the gate), then given its form as onCreate does once the gate has passed. */
    private static RegistrationActivity form(String email, String username, String password, String phone) {
        // setup() runs onCreate, which shows the refusal dialog and leaves every field null. The
        // content view is then replaced with the registration layout, so the lookups below find
        // the form's views.
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        a.setContentView(AppResources.LayoutRes.registrationLayout);
        // A device always has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7e1b3d4c60");
        // Read back through the content resolver, so deviceId holds whatever the activity itself
        // would read from that setting.
        a.deviceId = Settings.Secure.getString(a.getContentResolver(), "android_id");
        // register() shows this dialog, and one test waits for it to close, so it must exist
        // before any request is sent.
        a.progressDialog = new ProgressDialog(a);
        a.emailField = a.findViewById(AppResources.IdRes.emailField);
        a.usernameField = a.findViewById(AppResources.IdRes.usernameField);
        a.passwordField = a.findViewById(AppResources.IdRes.passwordField);
        // The referral field is looked up but left empty in every test here.
        a.referralField = a.findViewById(AppResources.IdRes.referralField);
        a.phoneField = a.findViewById(AppResources.IdRes.phoneField);
        a.emailField.setText(email);
        a.usernameField.setText(username);
        a.passwordField.setText(password);
        a.phoneField.setText(phone);
        return a;
    }

    /** What the Register button does after its gate check. */
    private static void register(RegistrationActivity a) {
        // A failed validation sets an error on the offending field and returns false, so neither
        // the dialog nor the request happens. The duplicate-username test relies on this to see
        // zero register hits first.
        if (a.validateInputs()) {
            a.progressDialog.show();
            a.sendRegistrationRequest();
        }
    }

    /**
     * Reads a text view from the most recently shown dialog; the caller passes the id of the title
     * or the message.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void underTheGateTheScreenRefusesWithADialog() {
        StubServer server = server();

        RegistrationActivity refused = Robolectric.buildActivity(RegistrationActivity.class).setup().get();

        assertEquals("Unauthorized App", dialogText(AppResources.IdRes.dialogTitle));
        assertNull(refused.emailField);
        // Pressing OK on the refusal dialog is what finishes the refused activity.
        ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.dialogOkButton).performClick();
        assertTrue(refused.isFinishing());
        assertEquals(0, server.hits(null));
    }

    @Test
    public void aNewPlayerIsCreatedAndHomeOpensAsAFreshLogin() {
        StubServer server = server();
        RegistrationActivity a = form("tanvir@example.com", "tanvir", "tanvir123", "01711000009");

        register(a);
        // The registration request and the login that follows finish off the main thread, so the
        // test polls the application's started-activity queue until home appears.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("FRESH_LOGIN", false));
        assertEquals("Registration Successful! Logging in...", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("tanvir123", server.user("tanvir").password);
        assertEquals("01711000009", server.user("tanvir").phone);
        assertEquals(server.user("tanvir").id, AuthTokenUtils.getUserId(prefs()));
        assertTrue(prefs().getBoolean("remember_me", false));
        // Neither stored token may appear in any log message that Robolectric captured during the
        // test.
        for (String token : new String[] {prefs().getString("access_token", ""), prefs().getString("refresh_token", "")}) {
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        }
    }

    @Test
    public void aTakenUsernameShowsTheServersErrorAndAnEmptyFieldIsCaughtFirst() {
        StubServer server = server();
        RegistrationActivity a = form("someone@example.com", "rahim", "secret123", "");

        register(a);
        assertEquals("Mobile Number is Required", a.phoneField.getError().toString());
        // The empty phone is caught locally, so the register endpoint is not called on this first
        // attempt.
        assertEquals(0, server.hits("/register_v2.php"));

        a.phoneField.setText("01711000010");
        register(a);
        // The progress dialog closes when the server's reply is handled, which is the signal that
        // the failure dialog is now up.
        waitFor(() -> !a.progressDialog.isShowing());

        assertEquals("Registration Failed", dialogText(AppResources.IdRes.dialogTitle));
        assertEquals("Username already exists", dialogText(AppResources.IdRes.dialogMessage));
        // The existing account keeps its own email and no access token is saved, so the refused
        // sign-up changed nothing on either side.
        assertEquals("rahim@example.com", server.user("rahim").email);
        assertNull(prefs().getString("access_token", null));
    }
}
