/*
 * Walks the forgot-password screen through its steps: send a code to an address, type the
 * six-digit code the stub server recorded, then set a new password. The helpers share the
 * code-sent and code-checked steps between tests, and each one idles the main looper briefly so
 * the delayed step changes run before the asserts. Other tests cover a wrong code, a too-short
 * password that is rejected before any request is sent, and a retry inside the sixty-second wait
 * after a failed send.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Forgot password - a code by mail, its check, a new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    /** Sends a code to rahim's address and waits for the code step. */
    private static ForgetPassword codeSent(StubServer server) {
        ForgetPassword screen = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        screen.emailInput.setText("rahim@example.com");
        screen.continueButton.performClick();
        // Done means the stub server has stored a code for the address and the screen has left its
        // sending state. Both are needed before the code step can be read.
        waitFor(() -> server.lastCodeFor("rahim@example.com") != null && !screen.isSendingOtp);
        // Half a second of main-looper time lets delayed step transitions finish, so step2otp is
        // already visible when the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    private static void verify(ForgetPassword screen, String code) {
        // The code must have at least six characters. Each box gets one, so "123456" puts "1" into
        // otp1 through "6" into otp6.
        EditText[] boxes = {screen.otp1, screen.otp2, screen.otp3, screen.otp4, screen.otp5, screen.otp6};
        for (int i = 0; i < 6; i++) {
            boxes[i].setText(code.substring(i, i + 1));
        }
        screen.verifyOtpButton.performClick();
        // The verify progress is hidden again once the answer arrives, whether the code was
        // accepted or not.
        waitFor(() -> screen.verifyOtpProgress.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aMailedCodeLetsThePlayerSetANewPasswordAndLogInWithIt() {
        StubServer server = server();
        ForgetPassword screen = codeSent(server);
        assertEquals(View.VISIBLE, screen.step2otp.getVisibility());
        assertEquals("✅ OTP Sent! Check Your Email", ShadowToast.getTextOfLatestToast());

        // The code is read back from the stub server, so the test never depends on the random
        // value it sent.
        verify(screen, server.lastCodeFor("rahim@example.com"));
        assertEquals("Username: rahim", screen.usernameText.getText().toString());
        assertEquals(View.VISIBLE, screen.step3resetPass.getVisibility());

        screen.passwordInput.setText("fresh-pass");
        screen.changePasswordButton.performClick();
        // The answer may arrive after the server has changed the password: the fade runs once it has.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.step4success.getVisibility() == View.VISIBLE;
        });
        assertEquals("fresh-pass", server.user("rahim").password);
        screen.tohome.performClick();
        assertTrue(screen.isFinishing());

        // logIn returns null on success, so this proves that the new password works against the
        // server.
        assertNull(logIn("rahim", "fresh-pass"));
    }

    @Test
    public void aRetryWithinAMinuteOfAFailedSendTellsToWaitAndKeepsContinue() throws Exception {
        StubServer server = server();
        ForgetPassword screen = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        // The misspelled domain makes this first send fail, after exactly one request.
        screen.emailInput.setText("rahim@exmaple.com");
        screen.continueButton.performClick();
        waitFor(() -> server.hits("/password_reset_secure.php") == 1 && !screen.isSendingOtp);
        Thread.sleep(600);

        screen.emailInput.setText("rahim@example.com");
        screen.continueButton.performClick();
        // A second attempt within a minute of the failed one is refused on the device: the toast
        // appears at once, with no waiting for a request.
        assertEquals("⏰ Please wait 60 seconds before requesting another OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.continueButton.getVisibility());
        assertTrue(screen.continueButton.isEnabled());
        assertEquals(View.GONE, screen.continueProgress.getVisibility());
        // The hit count is still 1, so the refused retry never reached the server.
        assertEquals(1, server.hits("/password_reset_secure.php"));
    }

    @Test
    public void aWrongCodeAndAShortPasswordShowTheirMessages() {
        StubServer server = server();
        ForgetPassword screen = codeSent(server);
        String code = server.lastCodeFor("rahim@example.com");

        // Picks a code that cannot match: "000000" unless that was the real code, in which case
        // "111111".
        verify(screen, code.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid or expired OTP", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the screen on the code step, so the real code can still be entered
        // afterwards.
        assertEquals(View.VISIBLE, screen.step2otp.getVisibility());

        verify(screen, code);
        // Counts requests after verification, so the next assert shows that the short password was
        // rejected locally.
        int requests = server.hits("/password_reset_secure.php");
        screen.passwordInput.setText("abc");
        screen.changePasswordButton.performClick();
        assertEquals("❌ Password must be at least 6 characters long", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.hits("/password_reset_secure.php"));
        // The stored password is unchanged from the account's seeded one.
        assertEquals("rahim123", server.user("rahim").password);
    }
}
