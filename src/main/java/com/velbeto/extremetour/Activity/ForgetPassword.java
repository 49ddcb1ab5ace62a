/*
 * Runs a three-step password reset: the user types or picks an email and requests a one-time code,
 * enters the six-digit code, then submits a new password, after which a success panel appears.
 * Every step posts a JSON body with a different action to the same signed endpoint. The callbacks
 * swap the visible section with fadeHideAndShow and move the step pills with setStep. A successful
 * verification stores the user id, email and code in fields that the reset request reuses, and
 * each new code request clears them. Resends are held back by a 500 ms click debounce, an
 * in-memory 60-second gate and a five-minute countdown on the continue button, whose start time is
 * kept in SharedPreferences so the countdown resumes after the activity is recreated.
 */
package com.velbeto.extremetour.Activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.textfield.TextInputEditText;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import app.api.SignedApiClient;
import res.AppResources;

import org.json.JSONObject;

public class ForgetPassword extends AppCompatActivity {

    /**
     * Sections of the flow; the callbacks hide the current one and fade in the next through
     * fadeHideAndShow.
     */
    public LinearLayout step1Layout, step3resetPass, step2otp,step4success;
    public TextInputEditText emailInput, passwordInput;
    public Button continueButton, verifyOtpButton, changePasswordButton,tohome;
    /**
     * Server user id stored when the code is verified; 0 means no verified session, and the
     * change-password handler refuses to send while it is 0 or less.
     */
    public int userId;

    public ProgressBar continueProgress, verifyOtpProgress, changePasswordProgress;
    public TextView step1Text, step2Text, step3Text, usernameText;

    /**
     * Six one-character code boxes that setupOtpInputs links so focus moves forward on input and
     * back on delete.
     */
    public TextInputEditText otp1, otp2, otp3, otp4, otp5, otp6;

    // Timer variables
    public CountDownTimer otpTimer;
    /**
     * Wall-clock milliseconds of the last successful send, stored under this key so
     * checkExistingTimer can restore the countdown after the activity is recreated.
     */
    public static final String OTP_TIMER_KEY = "otp_sent_time";
    public static final String PREF_NAME = "ForgetPasswordPrefs";
    /**
     * Request code for the account picker; onActivityResult only accepts results that carry this
     * value.
     */
    public static final int ACCOUNT_PICKER_REQ = 100;
    /**
     * True while a send_otp request is in flight. requestOtp returns early while it is set, and
     * every branch of both callbacks clears it.
     */
    public boolean isSendingOtp = false;
    /**
     * Kept only in memory, so it starts at 0 for each new activity instance and the first request
     * is never held back by the 60-second gate.
     */
    public long lastOtpSentTime = 0;
    /**
     * Time of the last accepted continue tap, used for the 500 ms debounce.
     */
    public long lastClickTime = 0;
    /**
     * Restored on the continue button when the countdown finishes, replacing the "WAIT (mm:ss)"
     * text.
     */
    public String originalButtonText = "Send OTP"; // Store original button text

    /**
     * userEmail and userOtp are filled only by a successful verify_otp response and are sent again
     * with reset_password.
     */
    public String userEmail = "";
    public String userOtp = "";
    public SharedPreferences preferences;

    /**
     * Tapping the email field opens the Google account chooser instead of relying only on typing.
     */
    private void onEmailInputClick(View v) {
        launchAccountPicker();
    }

    /**
     * Starts the view fully transparent and 28 px lower, then animates it to full opacity and its
     * normal position over 220 ms.
     */
    public final void fadeInSection(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(28f);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220)
                .start();
    }

    /**
     * Enlarges the view to 102% while it has focus and returns it to normal size when focus
     * leaves, over 140 ms.
     */
    public static void animateFocusScale(View view, boolean focused) {
        view.animate()
                .scaleX(focused ? 1.02f : 1f)
                .scaleY(focused ? 1.02f : 1f)
                .setDuration(140)
                .start();
    }

    private String getEnteredOtp() {
        return otp1.getText().toString()
                + otp2.getText().toString()
                + otp3.getText().toString()
                + otp4.getText().toString()
                + otp5.getText().toString()
                + otp6.getText().toString();
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge lets content draw behind the system bars, so the insets listener below pads
        // the root view to keep it clear of them.
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.activity_forget_password);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(AppResources.IdRes.main),
                ForgetPassword::applyWindowInsets
        );

        // Initialize views
        otp1 = findViewById(AppResources.IdRes.otp_1);
        otp2 = findViewById(AppResources.IdRes.otp_2);
        otp3 = findViewById(AppResources.IdRes.otp_3);
        otp4 = findViewById(AppResources.IdRes.otp_4);
        otp5 = findViewById(AppResources.IdRes.otp_5);
        otp6 = findViewById(AppResources.IdRes.otp_6);

        usernameText = findViewById(AppResources.IdRes.username_text);

        step1Text = findViewById(AppResources.IdRes.step1_pill);
        step2Text = findViewById(AppResources.IdRes.step2_pill);
        step3Text = findViewById(AppResources.IdRes.step3_pill);

        // Builds the focus chain otp1 to otp6; the first box has no previous box and the last has
        // no next box, so focus stops at both ends.
        setupOtpInputs(otp1, otp2, null);
        setupOtpInputs(otp2, otp3, otp1);
        setupOtpInputs(otp3, otp4, otp2);
        setupOtpInputs(otp4, otp5, otp3);
        setupOtpInputs(otp5, otp6, otp4);
        setupOtpInputs(otp6, null, otp5);



        step1Layout = findViewById(AppResources.IdRes.email_step_layout);
        step3resetPass = findViewById(AppResources.IdRes.reset_password_layout);
        step2otp = findViewById(AppResources.IdRes.otp_step_layout);

        emailInput = findViewById(AppResources.IdRes.email_input);
        continueButton = findViewById(AppResources.IdRes.continue_button);
        verifyOtpButton = findViewById(AppResources.IdRes.verify_otp_button);
        changePasswordButton = findViewById(AppResources.IdRes.change_password_button);
        passwordInput = findViewById(AppResources.IdRes.password_input);

        step4success = findViewById(AppResources.IdRes.success_layout);

        // Initialize progress bars
        continueProgress = findViewById(AppResources.IdRes.continue_progress);
        verifyOtpProgress = findViewById(AppResources.IdRes.verify_otp_progress);
        changePasswordProgress = findViewById(AppResources.IdRes.change_password_progress);

        tohome = findViewById(AppResources.IdRes.home_button);

        // Highlights only the first pill and shows the email section at launch; the other sections
        // are expected to start hidden in the layout.
        setStep(1);
        fadeInSection(step1Layout);

        applyFocusAnimation(emailInput);
        applyFocusAnimation(passwordInput);
        applyFocusAnimation(otp1);
        applyFocusAnimation(otp2);
        applyFocusAnimation(otp3);
        applyFocusAnimation(otp4);
        applyFocusAnimation(otp5);
        applyFocusAnimation(otp6);

        // Initialize SharedPreferences
        preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Check and restore existing timer
        checkExistingTimer();

        // Closes the activity from the success panel.
        tohome.setOnClickListener(view -> finish());


        emailInput.setOnClickListener(this::onEmailInputClick);

        // Step 1 → Continue
        continueButton.setOnClickListener(view -> {
            // Prevent rapid clicking
            long currentTime = System.currentTimeMillis();
            // Taps less than 500 ms after the last accepted tap are ignored. For example, a second
            // tap at 1,300 ms after one at 1,000 ms is dropped, and lastClickTime keeps the
            // earlier value.
            if (currentTime - lastClickTime < 500) {
                Log.d("API_DEBUG", "Blocking rapid clicks");
                return;
            }
            lastClickTime = currentTime;

            // Nothing happens on an empty email field or while a request is in flight; the button
            // stays as it is.
            if(!emailInput.getText().toString().isEmpty() && !isSendingOtp) {
                // Disable button immediately and show progress
                continueButton.setEnabled(false);
                continueProgress.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);

                requestOtp(emailInput.getText().toString());
            }
        });

        // Step 2 → Verify
        verifyOtpButton.setOnClickListener(view -> {
            // Verification is sent only when all six boxes hold text; otherwise the tap does
            // nothing and shows no message.
            if(!otp1.getText().toString().isEmpty() && !otp2.getText().toString().isEmpty() &&
                !otp3.getText().toString().isEmpty() && !otp4.getText().toString().isEmpty() &&
                !otp5.getText().toString().isEmpty() && !otp6.getText().toString().isEmpty()) {

                // Show progress, hide button
                verifyOtpProgress.setVisibility(View.VISIBLE);
                verifyOtpButton.setVisibility(View.GONE);

                // The code is the six boxes joined in order, and the email is taken again from the
                // input field rather than from userEmail, which is still empty at this stage.
                verifyOtp(otp1.getText().toString() + otp2.getText().toString() +
                                otp3.getText().toString() + otp4.getText().toString() +
                                otp5.getText().toString() + otp6.getText().toString(),
                        emailInput.getText().toString());
            }
        });

        // Step 3 → Change
        changePasswordButton.setOnClickListener(view -> {
            String newPassword = passwordInput.getText().toString().trim();

            // An empty or whitespace-only password shows a short toast, handled by the else
            // branch.
            if(!newPassword.isEmpty()) {
                // Check if we have the required data
                if (userId <= 0 || userEmail.isEmpty() || userOtp.isEmpty()) {
                    Toast.makeText(this, "❌ Session expired. Please verify OTP again", Toast.LENGTH_LONG).show();
                    return;
                }

                // Check password length before sending
                if (newPassword.length() < 6) {
                    Toast.makeText(this, "❌ Password must be at least 6 characters long", Toast.LENGTH_LONG).show();
                    return;
                }

                // Show progress, hide button
                changePasswordProgress.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.GONE);

                // The button stays hidden until a reset callback restores it after a failure.
                resetPassword(newPassword, userId);
            } else {
                Toast.makeText(this, "❌ Please enter a password", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without an account name leaves the email field unchanged.
        if (requestCode == ACCOUNT_PICKER_REQ && resultCode == RESULT_OK && data != null) {
            String accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountEmail != null) {
                emailInput.setText(accountEmail);
            }
        }
    }


    public final void launchAccountPicker() {
        // Restricts the chooser to accounts of type "com.google"; the selected account name is
        // read back in onActivityResult.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, new String[]{"com.google"},
                false, null, null, null, null
        );
        // The result comes back through onActivityResult, matched by ACCOUNT_PICKER_REQ.
        startActivityForResult(intent, ACCOUNT_PICKER_REQ);
    }

    // Persists the OTP send time for the resend countdown
    public final void saveOtpSentTime() {
        // Called only after the server confirms a send, so checkExistingTimer measures the five
        // minutes from that moment.
        long currentTime = System.currentTimeMillis();
        Log.d("TIMER_DEBUG", "Saving OTP sent time: " + currentTime);
        preferences.edit()
                .putLong(OTP_TIMER_KEY, currentTime)
                .apply();
    }

    public final void requestOtp(String email) {
        // Block if already sending OTP or if it's been less than 1 minute since last request
        if (isSendingOtp) {
            Log.d("API_DEBUG", "Blocking duplicate OTP request - flag check");
            return;
        }

        // Calls less than 60,000 ms after the last attempt are rejected. The button that the click
        // handler disabled and hid is restored here, because no callback will run.
        long currentTime = System.currentTimeMillis();
        // For example, a first attempt at 10,000 ms followed by another at 50,000 ms gives a
        // difference of 40,000, so the second is refused.
        if (currentTime - lastOtpSentTime < 60000) { // 1 minute = 60,000 milliseconds
            Log.d("API_DEBUG", "Blocking duplicate OTP request - time check");
            Toast.makeText(ForgetPassword.this, "⏰ Please wait 60 seconds before requesting another OTP",
                    Toast.LENGTH_LONG).show();
            continueProgress.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setEnabled(true);
            return;
        }

        // The time is recorded before the server answers, so a failed attempt also starts the
        // 60-second window.
        isSendingOtp = true;
        lastOtpSentTime = currentTime;
        Log.d("API_DEBUG", "Starting OTP request");

        // Reset user data when starting a new password reset
        userId = 0;
        // Clears any earlier verification so an old user id and code cannot be reused for a new
        // email.
        userEmail = "";
        userOtp = "";

        // JSONObject.put only throws for invalid keys or non-finite numbers, so with these string
        // values the body is always built.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "send_otp");
            body.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SignedApiClient apiClient = new SignedApiClient();
        // The third argument is passed as true to all three requests in this class.
        apiClient.sendWithApiKey(ApiEndpoint.PASSWORD_RESET_SECURE, body, true, new SignedApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Check for debug info
                    if (response.has("debug")) {
                        Log.d("EMAIL_DEBUG", "Debug information returned by server");
                    }

                    // Success needs an "ok" key that is boolean true; a missing key or false goes
                    // to the message mapping in the else branch.
                    if (response.has("ok") && response.getBoolean("ok")) {
                        isSendingOtp = false;
                        Log.d("API_DEBUG", "OTP request completed successfully - flag reset");

                        // Success - Move to next step
                        Toast.makeText(ForgetPassword.this, "✅ OTP Sent! Check Your Email", Toast.LENGTH_SHORT).show();

                        // The OTP section is shown and the email section hidden. The argument
                        // order is (show, hide).
                        fadeHideAndShow(step2otp, step1Layout);
                        setStep(2);

                        // Hide progress, show button and start timer
                        continueProgress.setVisibility(View.GONE);
                        continueButton.setVisibility(View.VISIBLE);

                        // The send time is saved first, then a 5 × 60 × 1000 = 300,000 ms
                        // countdown starts, which keeps the continue button disabled until it
                        // ends.
                        saveOtpSentTime();
                        startCountdownTimer(5 * 60 * 1000);
                    } else {
                        isSendingOtp = false;
                        Log.d("API_DEBUG", "OTP request failed - flag reset");

                        // Re-enable button and hide progress
                        continueButton.setVisibility(View.VISIBLE);
                        continueButton.setEnabled(true);
                        continueProgress.setVisibility(View.GONE);

                        // Known server texts are matched by substring and turned into fixed
                        // messages; any other text is shown as sent.
                        String msg = response.has("msg") ? response.getString("msg") : "Unknown error occurred";

                        if (msg.contains("not registered")) {
                            Toast.makeText(ForgetPassword.this, "❌ Email not registered. Please sign up first.", Toast.LENGTH_LONG).show();
                        }
                        else if (msg.contains("suspended") || msg.contains("inactive")) {
                            Toast.makeText(ForgetPassword.this, "⚠️ Your account is suspended. Contact support.", Toast.LENGTH_LONG).show();
                        }
                        else if (msg.contains("Invalid email")) {
                            Toast.makeText(ForgetPassword.this, "❌ Please enter a valid email address.", Toast.LENGTH_LONG).show();
                        }
                        else if (msg.contains("PHPMailer")) {
                            Toast.makeText(ForgetPassword.this, "⚠️ Email service unavailable. Try again later.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(ForgetPassword.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // A parse failure, such as an "ok" value that is not boolean, also releases
                    // the flag and restores the button.
                    isSendingOtp = false;

                    // Re-enable button and hide progress on error
                    continueButton.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(true);
                    continueProgress.setVisibility(View.GONE);

                    Log.e("API_ERROR", "Parsing Error: " + e.getMessage());
                    Toast.makeText(ForgetPassword.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable throwable) {

                // The button is restored before the body is examined, so each branch below only
                // has to show a message and clear the flag.
                Log.d("API_DEBUG", "OTP request network error - analyzing response");
                // Re-enable button and hide progress on error
                continueButton.setVisibility(View.VISIBLE);
                continueButton.setEnabled(true);
                continueProgress.setVisibility(View.GONE);

                Log.e("NETWORK_ERROR", "Send OTP Error: " + (throwable != null ? throwable.toString() : "HTTP " + statusCode));

                // Handle specific error responses from server
                if (statusCode > 0) {
                    // A positive status means the server answered, and its body is tried as JSON;
                    // status 0 or less is treated as a connection failure.
                    Log.e("NETWORK_ERROR", "Status Code: " + statusCode);
                    try {
                        JSONObject errorResponse = new JSONObject(responseBody);
                        if (errorResponse.has("msg")) {
                            String msg = errorResponse.getString("msg");
                            // A server-side rate-limit reply is treated as "a code already exists"
                            // and moves the user on to the code step anyway.
                            if (msg.contains("wait before requesting") || msg.contains("60 seconds")) {
                                Toast.makeText(ForgetPassword.this, "⏰ OTP already sent! Enter the 6-digit code from your email.", Toast.LENGTH_LONG).show();
                                fadeHideAndShow(step2otp, step1Layout);
                                setStep(2);

                                // Hide progress, show button and start timer
                                continueProgress.setVisibility(View.GONE);
                                continueButton.setVisibility(View.VISIBLE);

                                isSendingOtp = false;

                                // Start a countdown only if none is running
                                if (otpTimer == null) {
                                    // A countdown already running keeps its remaining time; a new
                                    // five-minute countdown and saved time are set only when
                                    // otpTimer is null.
                                    saveOtpSentTime();
                                    startCountdownTimer(5 * 60 * 1000);
                                }
                            } else if (msg.contains("not registered")) {
                                Toast.makeText(ForgetPassword.this, "❌ Email not registered. Please sign up first.", Toast.LENGTH_LONG).show();
                                isSendingOtp = false;
                            } else if (msg.contains("suspended") || msg.contains("inactive")) {
                                Toast.makeText(ForgetPassword.this, "⚠️ Your account is suspended. Contact support.", Toast.LENGTH_LONG).show();
                                isSendingOtp = false;
                            } else if (msg.contains("Invalid email")) {
                                Toast.makeText(ForgetPassword.this, "❌ Please enter a valid email address.", Toast.LENGTH_LONG).show();
                                isSendingOtp = false;
                            } else {
                                Toast.makeText(ForgetPassword.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                                isSendingOtp = false;
                            }
                        } else {
                            Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                            isSendingOtp = false;
                        }
                    } catch (Exception jsonError) {
                        Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                        isSendingOtp = false;
                    }
                } else {
                    // Network or connection error
                    Toast.makeText(ForgetPassword.this, "🌐 Network Error. Check your connection.", Toast.LENGTH_LONG).show();
                    isSendingOtp = false;
                }
            }
        });
    }

    /**
     * A null pill is skipped. The pill's background and text color switch between the active and
     * inactive pair.
     */
    public final void setPillActive(TextView textView, boolean active) {
        if (textView == null) return;
        textView.setBackgroundResource(active ? AppResources.DrawableRes.pill_active : AppResources.DrawableRes.pill_inactive);
        textView.setTextColor(Color.parseColor(active ? "#07111C" : "#B7C3D4"));
    }

    /**
     * The listener receives the focused view itself, so one method serves the email, password and
     * all six code boxes.
     */
    public final void applyFocusAnimation(View view) {
        view.setOnFocusChangeListener((v, hasFocus) -> animateFocusScale(v, hasFocus));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops onTick from writing to the button after the activity is gone. The saved send time
        // is kept, so a new instance resumes the countdown.
        if (otpTimer != null) {
            otpTimer.cancel();
        }
    }

    private static WindowInsetsCompat applyWindowInsets(android.view.View view, WindowInsetsCompat insets) {
        // Pads the root view by the status and navigation bar sizes and returns the insets
        // unconsumed, so child views still receive them.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    public final void startCountdownTimer(long duration) {
        Log.d("TIMER_DEBUG", "startCountdownTimer called with: " + duration + " ms");

        // Only one countdown may drive the button; an earlier one would otherwise keep overwriting
        // the text.
        if (otpTimer != null) {
            Log.d("TIMER_DEBUG", "Cancelling existing timer");
            otpTimer.cancel();
        }

        Log.d("TIMER_DEBUG", "Disabling continue button and starting timer");

        // The button stays disabled until onFinish runs; a failed request callback may enable it
        // again while the countdown is still running.
        continueButton.setEnabled(false);

        // Ticks once per second. The first tick comes at once with close to the full duration
        // left.
        otpTimer = new CountDownTimer(duration, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the remaining time to minutes and seconds. For example, 125,400 ms
                // gives 125 s, which is 2 minutes and 5 seconds and displays as "WAIT (02:05)".
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;

                // Update button text with countdown
                String timeLeft = String.format("WAIT (%02d:%02d)", minutes, seconds);
                continueButton.setText(timeLeft);
                Log.d("TIMER_DEBUG", "Timer tick: " + timeLeft);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onFinish() {
                Log.d("TIMER_DEBUG", "Timer finished - enabling button");

                // Restore original text and enable button
                continueButton.setText(originalButtonText);
                // clearOtpTimer then removes the saved time and sets otpTimer to null, which
                // requestOtp's error path reads as "no countdown running".
                continueButton.setEnabled(true);

                // Remove saved time when timer ends
                clearOtpTimer();
            }
        };
        Log.d("TIMER_DEBUG", "Starting countdown timer");
        otpTimer.start();
    }

    // Check existing timer when the activity is created
    public final void checkExistingTimer() {
        // Reads preferences and, through startCountdownTimer, uses continueButton; onCreate
        // assigns both before calling this method. A stored 0 or a missing key means no countdown
        // is pending.
        long otpSentTime = preferences.getLong(OTP_TIMER_KEY, 0);
        Log.d("TIMER_DEBUG", "checkExistingTimer - otpSentTime: " + otpSentTime);

        if (otpSentTime > 0) {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - otpSentTime;
            // Remaining time is five minutes minus the time elapsed since the send. For example, a
            // send 100,000 ms ago leaves 300,000 − 100,000 = 200,000 ms, and the countdown
            // restarts at about 03:20.
            long remainingTime = (5 * 60 * 1000) - elapsedTime;

            Log.d("TIMER_DEBUG", "currentTime: " + currentTime + ", elapsedTime: " + elapsedTime + ", remainingTime: " + remainingTime);

            // An expired or exactly-reached limit removes the stored time, so later launches skip
            // this work.
            if (remainingTime > 0) {
                // Timer is still running
                Log.d("TIMER_DEBUG", "Starting existing timer with remaining time: " + remainingTime);
                startCountdownTimer(remainingTime);
            } else {
                // Timer has expired, clear it
                Log.d("TIMER_DEBUG", "Timer expired, clearing");
                clearOtpTimer();
            }
        } else {
            Log.d("TIMER_DEBUG", "No existing timer found");
        }
    }

    // Clear timer (called when the timer expires)
    public final void clearOtpTimer() {
        Log.d("TIMER_DEBUG", "clearOtpTimer called");
        // Removes the stored time so checkExistingTimer finds nothing on the next launch.
        preferences.edit()
                .remove(OTP_TIMER_KEY)
                .apply();

        // Cancelling a finished timer has no effect; setting otpTimer to null is what marks that
        // no countdown is active.
        if (otpTimer != null) {
            otpTimer.cancel();
            otpTimer = null;
        }
    }

    public final void setStep(int step) {
        // Exactly one pill is active for steps 1 to 3; any other value turns all three off.
        setPillActive(step1Text, step == 1);
        setPillActive(step2Text, step == 2);
        setPillActive(step3Text, step == 3);
    }

    public final void fadeHideAndShow(View showView, View hideView) {
        // Fades the outgoing section up and out over 120 ms. The incoming section is revealed only
        // in the end action, so the two never animate at the same time.
        hideView.animate().alpha(0f).translationY(-16f).setDuration(120).withEndAction(() -> hideAndFadeIn(hideView, showView)).start();
    }

    // Resets the faded-out section and reveals the next one
    public final void hideAndFadeIn(View hideView, View showView) {
        // Puts back full opacity and zero offset on the hidden section, so it is in its normal
        // state if it is shown again later.
        hideView.setVisibility(View.GONE);
        hideView.setAlpha(1f);
        hideView.setTranslationY(0f);
        fadeInSection(showView);
    }


    public final void setupOtpInputs(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Moves forward once a box holds a single character; the last box has no next box,
                // so focus stays there.
                if (s.length() == 1 && nextEditText != null) {
                    nextEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        currentEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Backspace in an empty box jumps to the previous box. The first box has no
                // previous box, so it stays put.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN &&
                        keyCode == android.view.KeyEvent.KEYCODE_DEL &&
                        currentEditText.getText().length() == 0 &&
                        previousEditText != null) {
                    previousEditText.requestFocus();
                }
                // Returning false lets the key still reach the EditText, so backspace in a box
                // with text deletes it as usual.
                return false;
            }
        });
    }

    public final void verifyOtp(String enteredOtp, String email) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "verify_otp");
            body.put("email", email);
            // The code is trimmed here, and the same trimmed value is kept in userOtp when
            // verification succeeds.
            body.put("otp", enteredOtp.trim());
        } catch (Exception e) { e.printStackTrace(); }

        SignedApiClient apiClient = new SignedApiClient();
        apiClient.sendWithApiKey(ApiEndpoint.PASSWORD_RESET_SECURE, body, true, new SignedApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Success needs "ok" to be boolean true. The verify button stays hidden on
                    // success because its section fades out.
                    if (response.has("ok") && response.getBoolean("ok")) {


                        // Hide progress
                        verifyOtpProgress.setVisibility(View.GONE);

                        // A missing user_id or username throws into the catch below, which
                        // restores the button without showing a message.
                        userId = response.getInt("user_id");
                        userEmail = email.trim();
                        userOtp = enteredOtp.trim();

                        // The username is shown on the reset step so the user can see which
                        // account is being changed.
                        String username = response.getString("username");

                        // Show the username
                        usernameText.setText("Username: " + username);

                        Toast.makeText(ForgetPassword.this, "OTP Verified Successfully ", Toast.LENGTH_SHORT).show();

                        // Moves from the code step to the new-password step and highlights the
                        // third pill.
                        fadeHideAndShow(step3resetPass, step2otp);
                        setStep(3);

                    } else {
                        // Hide progress, show button
                        verifyOtpProgress.setVisibility(View.GONE);
                        verifyOtpButton.setVisibility(View.VISIBLE);
                        // A server rejection, such as a wrong code, shows the server text or
                        // "Unknown error" and lets the user try again.
                        String msg = response.has("msg") ? response.getString("msg") : "Unknown error";
                        Toast.makeText(ForgetPassword.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Hide progress, show button
                    verifyOtpProgress.setVisibility(View.GONE);
                    // Parsing failures only restore the button; the user sees no message.
                    verifyOtpButton.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable throwable) {
                // Hide progress, show button
                verifyOtpProgress.setVisibility(View.GONE);
                verifyOtpButton.setVisibility(View.VISIBLE);

                Log.e("NETWORK_ERROR", "Verify OTP Error: " + (throwable != null ? throwable.toString() : "HTTP " + statusCode));

                // Same decoding as for code requests: a positive status means a body to parse for
                // "msg", and anything else is reported as a network error.
                if (statusCode > 0) {
                    Log.e("NETWORK_ERROR", "Status Code: " + statusCode);
                    try {
                        JSONObject errorResponse = new JSONObject(responseBody);
                        if (errorResponse.has("msg")) {
                            String msg = errorResponse.getString("msg");
                            Toast.makeText(ForgetPassword.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception jsonError) {
                        Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ForgetPassword.this, "🌐 Network Error. Check your connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public final void resetPassword(String newPassword, int userId) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "reset_password");
            // user_id, email and otp repeat the values stored at verification, so the server can
            // check the reset against the verified code.
            body.put("user_id", userId);
            body.put("email", userEmail);
            body.put("otp", userOtp);
            body.put("new_password", newPassword);
        } catch (Exception e) { e.printStackTrace(); }

        SignedApiClient apiClient = new SignedApiClient();
        apiClient.sendWithApiKey(ApiEndpoint.PASSWORD_RESET_SECURE, body, true, new SignedApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // On success the progress bar stays visible and the button stays hidden inside
                    // the section that is fading out.
                    if (response.has("ok") && response.getBoolean("ok")) {

                        // Replaces the password section with the success panel, whose home button
                        // closes the activity.
                        fadeHideAndShow(step4success, step3resetPass);

                        setStep(3);

                    } else {
                        // Hide progress, show button
                        changePasswordProgress.setVisibility(View.GONE);
                        changePasswordButton.setVisibility(View.VISIBLE);

                        String msg = response.has("msg") ? response.getString("msg") : "Unknown error";

                        // Two wordings of the server's length rule map to the same message used by
                        // the local length check.
                        if (msg.contains("at least 6 characters") || msg.contains("PASSWORD_MIN_LENGTH")) {
                            Toast.makeText(ForgetPassword.this, "❌ Password must be at least 6 characters long", Toast.LENGTH_LONG).show();
                        } else if (msg.contains("Invalid session")) {
                            Toast.makeText(ForgetPassword.this, "❌ Session expired. Please verify OTP again", Toast.LENGTH_LONG).show();
                        } else if (msg.contains("User not found")) {
                            Toast.makeText(ForgetPassword.this, "❌ User account not found", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ForgetPassword.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // Hide progress, show button
                    changePasswordProgress.setVisibility(View.GONE);
                    changePasswordButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable throwable) {
                // Hide progress, show button
                changePasswordProgress.setVisibility(View.GONE);
                // Restores the button first, so the user can try again whatever the error turns
                // out to be.
                changePasswordButton.setVisibility(View.VISIBLE);

                Log.e("NETWORK_ERROR", "Reset Password Error: " + (throwable != null ? throwable.toString() : "HTTP " + statusCode));

                // Only the length and session messages are mapped here; other server texts, such
                // as "User not found", are shown as sent.
                if (statusCode > 0) {
                    Log.e("NETWORK_ERROR", "Status Code: " + statusCode);
                    try {
                        JSONObject errorResponse = new JSONObject(responseBody);
                        if (errorResponse.has("msg")) {
                            String msg = errorResponse.getString("msg");
                            if (msg.contains("at least 6 characters") || msg.contains("PASSWORD_MIN_LENGTH")) {
                                Toast.makeText(ForgetPassword.this, "❌ Password must be at least 6 characters long", Toast.LENGTH_LONG).show();
                            } else if (msg.contains("Invalid session")) {
                                Toast.makeText(ForgetPassword.this, "❌ Session expired. Please verify OTP again", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ForgetPassword.this, "❌ " + msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception jsonError) {
                        Toast.makeText(ForgetPassword.this, "❌ Server Error: " + statusCode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ForgetPassword.this, "🌐 Network Error. Check your connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
