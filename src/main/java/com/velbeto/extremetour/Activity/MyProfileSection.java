/*
 * Lets the user view and edit their account details and change their password, with all loading
 * and saving done by AccountViewModel. onCreate registers renderState as the observer of the view
 * model's state before calling loadAccount, then button clicks pass the trimmed-to-empty field
 * texts to updateProfile or changePassword. renderState shows progress, enables buttons, fills
 * fields and shows one-off event messages, clearing each event after it is handled.
 */
package com.velbeto.extremetour.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;

import profile.AccountState;
import profile.AccountViewModel;

import res.AppResources;

public class MyProfileSection extends AppCompatActivity {

    public AccountViewModel viewModel;

    public TextInputEditText usernameInput;
    public TextInputEditText phoneInput;
    public TextInputEditText emailInput;
    public TextInputEditText currentPasswordInput;
    public TextInputEditText newPasswordInput;
    public TextInputEditText confirmPasswordInput;
    public Button saveButton;
    public Button changePasswordButton;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.activity_my_profile_section);

        bindViews();
        findViewById(AppResources.IdRes.back_button).setOnClickListener(this::onBackClicked);

        viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        // The observer is registered before loadAccount so the loading state and loaded account
        // both reach renderState.
        viewModel.getState().observe(this, this::renderState);
        changePasswordButton.setOnClickListener(this::onChangePasswordClicked);
        saveButton.setOnClickListener(this::onSaveProfileClicked);
        viewModel.loadAccount();
    }

    private void bindViews() {
        usernameInput = findViewById(AppResources.IdRes.username_input);
        phoneInput = findViewById(AppResources.IdRes.phone_input);
        emailInput = findViewById(AppResources.IdRes.email_input);
        currentPasswordInput = findViewById(AppResources.IdRes.current_password_input);
        newPasswordInput = findViewById(AppResources.IdRes.new_password_input);
        confirmPasswordInput = findViewById(AppResources.IdRes.confirm_password_input);
        saveButton = findViewById(AppResources.IdRes.save_button);
        changePasswordButton = findViewById(AppResources.IdRes.change_password_button);
        progressBar = findViewById(AppResources.IdRes.progress_bar);
    }

    public final void renderState(AccountState state) {
        progressBar.setVisibility(state.isLoading() ? View.VISIBLE : View.GONE);
        // Each button is disabled during the initial load and while its own request is running, so
        // a second submit cannot be started.
        saveButton.setEnabled(!state.isLoading() && !state.isSavingProfile());
        changePasswordButton.setEnabled(!state.isLoading() && !state.isChangingPassword());

        // Only non-empty values overwrite the inputs, so a state with blank fields leaves the
        // user's typed text in place.
        if (!state.getUsername().isEmpty()) {
            usernameInput.setText(state.getUsername());
        }
        if (!state.getPhone().isEmpty()) {
            phoneInput.setText(state.getPhone());
        }
        if (!state.getEmail().isEmpty()) {
            emailInput.setText(state.getEmail());
        }
        if (state.isChangingPassword()) {
            changePasswordButton.setText("Updating...");
        } else {
            changePasswordButton.setText("Change Password");
        }

        // An event is shown once and then cleared through the view model; the password fields are
        // wiped only after a successful change.
        String eventMessage = state.getEventMessage();
        if (eventMessage != null && !eventMessage.isEmpty()) {
            Toast.makeText(this, eventMessage, Toast.LENGTH_LONG).show();

            if (state.isPasswordChanged()) {
                currentPasswordInput.setText("");
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
            }

            // An auth or session problem closes the screen, but only when it arrives with an event
            // message.
            if (state.isAuthRequired() || state.isSessionExpired()) {
                finish();
            }
            viewModel.clearEvent();
        }
    }

    private void onChangePasswordClicked(View view) {
        viewModel.changePassword(
                getTextOrEmpty(currentPasswordInput),
                getTextOrEmpty(newPasswordInput),
                getTextOrEmpty(confirmPasswordInput)
        );
    }

    private void onSaveProfileClicked(View view) {
        viewModel.updateProfile(
                getTextOrEmpty(usernameInput),
                getTextOrEmpty(emailInput),
                getTextOrEmpty(phoneInput)
        );
    }

    public final void onBackClicked(View view) {
        finish();
    }

    /**
     * Turns a null Editable into "" so the view model never receives null.
     */
    public static String getTextOrEmpty(TextInputEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }
}
