/*
 * Signs a user in through LoginViewModel. onCreate links to the password-reset and registration
 * screens, subscribes renderState to LoginUiState, then asks the view model to load saved
 * credentials. The login button passes the trimmed fields and the remember-me box to
 * viewModel.login, and results come back only through renderState. renderState toggles the button
 * and progress dialog and handles at most one outcome per state: success navigates to
 * MainActivity, a banned message shows a blocking dialog that closes the screen, and any other
 * error shows a dismissible dialog.
 */
package com.velbeto.extremetour.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.velbeto.extremetour.R;

import login.LoginUiState;
import login.LoginViewModel;

import org.json.JSONObject;

public class LoginPage extends AppCompatActivity {

    private static final String TAG = "LoginPage";

    public TextView registerLink, forgotPasswordLink;
    public CheckBox rememberMeCheck;
    public EditText usernameInput, passwordInput;
    public Button loginButton;
    public ProgressDialog loadingDialog;

    /**
     * Set once navigation starts and never reset in this class, so repeated logged-in states
     * cannot launch MainActivity twice.
     */
    public boolean isNavigating = false;
    public LoginViewModel viewModel;
    /**
     * Together with isFirstLaunch, limits filling the fields from saved credentials to the first
     * state after a fresh start.
     */
    public boolean stateRestored = false;
    public boolean isFirstLaunch = true;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start rather than a recreation, as after rotation; on
        // recreation the fields keep the text the system restored instead of being overwritten.
        isFirstLaunch = savedInstanceState == null;

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        registerLink = findViewById(R.id.registerlink);
        forgotPasswordLink = findViewById(R.id.forgetPasswordlink);

        // Set click listeners
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, ForgetPassword.class);
                startActivity(intent);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });

        rememberMeCheck = findViewById(R.id.remember_me);
        // Checked by default; on a fresh launch renderState may change it from the saved state.
        rememberMeCheck.setChecked(true);

        // Initialize loading dialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Sign in....");
        // Not cancelable, so Back cannot hide it while a login is in progress.
        loadingDialog.setCancelable(false);

        // Adjusting layout for system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize views
        usernameInput = findViewById(R.id.usernamelayout);
        passwordInput = findViewById(R.id.passwordlayout);
        loginButton = findViewById(R.id.loginbutton);

        // Initialize ViewModel
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        viewModel.getState().observe(this, this::renderState);

        loginButton.setOnClickListener(this::onLoginClicked);
        // Called after the observer is attached, so the state it produces reaches renderState and
        // can fill the fields.
        viewModel.loadSavedCredentials();
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
    private void onLoginClicked(View v) {
        submitLogin();
    }

    public final void submitLogin() {
        // Get input values
        String username = usernameInput.getText().toString().trim();
        // The password is trimmed too, so leading and trailing spaces never reach the view model.
        String password = passwordInput.getText().toString().trim();
        viewModel.login(username, password, rememberMeCheck.isChecked());
    }

    public final void navigateToMain() {
        // Repeated logged-in states would otherwise start MainActivity once each.
        if (isNavigating) {
            Log.d(TAG, "Navigation already in progress, ignoring");
            return;
        }

        isNavigating = true;
        // Navigate to main activity
        Intent intent = new Intent(LoginPage.this, MainActivity.class);

        // Mark this as a fresh login
        intent.putExtra("FRESH_LOGIN", true);

        // Clear the back stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public final void renderState(LoginUiState state) {
        if (!stateRestored && isFirstLaunch) {
            usernameInput.setText(state.getUsername());
            passwordInput.setText(state.getPassword());
            // Checked when the saved flag is set or nothing was saved; for example, a first run
            // with empty username and password keeps the box checked.
            rememberMeCheck.setChecked(state.isRememberMe() || (state.getUsername().isEmpty() && state.getPassword().isEmpty()));
            stateRestored = true;
        } else if (!stateRestored) {
            stateRestored = true;
        }

        // The button stays disabled during a request and after navigation has begun.
        loginButton.setEnabled(!state.isLoading() && !isNavigating);

        if (state.isLoading()) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Only the first outcome present is handled, in the order logged in, banned, then error;
        // each is acknowledged with consumeEvent before it is acted on.
        if (state.isLoggedIn()) {
            viewModel.consumeEvent();
            navigateToMain();
        } else if (state.getBannedMessage() != null) {
            viewModel.consumeEvent();
            showBannedDialog(state.getBannedMessage());
        } else if (state.getErrorMessage() != null) {
            viewModel.consumeEvent();
            showErrorDialog(state.getErrorTitle(), state.getErrorMessage());
        }
    }

    public final void showBannedDialog(String message) {
        // Build dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_banned_dialog, null);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so only the dialog's button closes it, and that also closes the login
        // screen.
        dialogBuilder.setCancelable(false);

        AlertDialog dialog = dialogBuilder.create();
        // Transparent window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView messageText = dialogView.findViewById(R.id.bannedMessage);
        Button okButton = dialogView.findViewById(R.id.closeBannedDialogButton);

        messageText.setText(message);

        okButton.setOnClickListener(v -> onBannedDialogDismissed(dialog, v));

        dialog.show();
    }

    /**
     * Dismisses the dialog, then finishes the activity, so a banned user is taken off the login
     * screen.
     */
    public final void onBannedDialogDismissed(AlertDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    public final void showErrorDialog(String title, String message) {
        // Build dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_error, null);
        dialogBuilder.setView(dialogView);

        AlertDialog dialog = dialogBuilder.create();

        // Transparent window background
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Get UI elements
        TextView titleText = dialogView.findViewById(R.id.dialog_error_title);
        TextView messageText = dialogView.findViewById(R.id.dialog_error_message);
        Button dismissButton = dialogView.findViewById(R.id.dialog_error_button);

        // Clean up the message
        String cleanMessage = message.replace("Error: ", "").replace("error: ", "");

        // Check if it's JSON format
        try {
            // A JSON body with an error key shows only that value; for example {"error":"Wrong
            // password"} becomes "Wrong password". Otherwise the stripped text is kept.
            if (cleanMessage.startsWith("{") && cleanMessage.contains("\"error\":")) {
                JSONObject jsonError = new JSONObject(cleanMessage);
                if (jsonError.has("error")) {
                    cleanMessage = jsonError.getString("error");
                }
            }
        } catch (Exception e) {
            // Use original message if parsing fails
        }

        // Set content
        titleText.setText(title);
        messageText.setText(cleanMessage);

        // Set dismiss action
        dismissButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
