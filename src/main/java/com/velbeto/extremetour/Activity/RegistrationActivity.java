/*
 * Registers a new account: onCreate builds the form unless the integrity check fails, the email
 * field opens a Google account picker, and the register button validates the fields and posts them
 * with device details through Volley. handleRegistrationResponse and handleRegistrationError turn
 * the server reply into saved session data or a dialog, and both close the progress dialog that
 * onRegisterClicked opened. isAppTampered combines a signing-certificate check, a secondary-user
 * check and SecurityDetector, and it runs on create, on the email click and on the register click.
 * showDialog is the single path for user-facing messages, and every message passes through
 * formatErrorMessage first.
 */
package com.velbeto.extremetour.Activity;

import app.data.DeviceInfo;
import app.data.SecurityDetector;
import app.network.LogRedactor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.common.AccountPicker;
import com.velbeto.encryptlib.StringEncryptionUtil;
import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.Model.NativeUtils;
import com.velbeto.extremetour.Model.SecurityNative;

import com.android.volley.toolbox.StringRequest;

import androidx.annotation.Nullable;

import res.AppResources;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    public static final String TAG = "RegistrationActivity";
    /**
     * Request code matched in onActivityResult to pick out the account picker's result.
     */
    public static final int ACCOUNT_PICKER_REQUEST_CODE = 100;

    public ProgressDialog progressDialog;
    public EditText emailField, usernameField, passwordField, referralField, phoneField;
    public Button registerButton;
    /**
     * Filled from Settings.Secure "android_id" in onCreate and sent as "deviceid"; it stays empty
     * if onCreate returned early on a failed integrity check.
     */
    public String deviceId = "";
    /**
     * Lowercase hex SHA-256 of the accepted signing certificate, compared by exact string equality
     * in isCertificateHashValid.
     */
    public static final String releaseHash = "da03c70595430e9bd18c6caf1a96be874bf7b7fa6b88239488f41deecfe93e00";

    /**
     * The clear-task flags drop this activity and anything under it, so Back from MainActivity
     * cannot return to the registration form.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FRESH_LOGIN", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void launchAccountPicker() {
        // Offers only Google accounts and does not force the prompt when a single account exists;
        // the chosen name comes back through onActivityResult.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE);
    }

    /**
     * Pads the root view by the system bar insets so the edge-to-edge layout is not drawn under
     * the status or navigation bars.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    private void onEmailFieldClicked(View v) {
        if (isAppTampered()) {
            showDialog("Unauthorized App", "Please download and install the official version to continue.", false);
            return;
        }
        launchAccountPicker();
    }

    /**
     * The integrity check runs again on each tap, so a device that fails it after creation still
     * cannot submit.
     */
    private void onRegisterClicked(View v) {
        if (isAppTampered()) {
            showDialog("Unauthorized App", "Please download and install the official version to continue.", false);
            return;
        }
        if (validateInputs()) {
            progressDialog.show();
            sendRegistrationRequest();
        }
    }

    /**
     * Handles HTTP success bodies; keys are tested in order access_token, message, error, so a
     * body with both access_token and message is treated as a login.
     */
    public final void handleRegistrationResponse(String response) {
        Log.d("Server Response", LogRedactor.redactText(response));
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("access_token")) {
                // getString throws when refresh_token, device_id or username is missing, which
                // jumps to the catch before apply, so no partial session is saved.
                String accessToken = json.getString("access_token");
                String refreshToken = json.getString("refresh_token");
                String deviceIdResponse = json.getString("device_id");
                String username = json.getString("username");
                // The same "MyAppPrefs" file is read elsewhere for access_token, and remember_me,
                // session_expired and last_login_time are reset together so the new session starts
                // fresh.
                SharedPreferences.Editor editor = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).edit();
                editor.putBoolean("remember_me", true);
                editor.putString("access_token", accessToken);
                editor.putString("refresh_token", refreshToken);
                editor.putString("device_id", deviceIdResponse);
                editor.putString("username", username);
                editor.putBoolean("session_expired", false);
                editor.putLong("last_login_time", System.currentTimeMillis());
                editor.apply();
                Toast.makeText(RegistrationActivity.this, "Registration Successful! Logging in...", Toast.LENGTH_SHORT).show();
                openMainActivity();
            } else if (json.has("message")) {
                showDialog("Registration", json.getString("message"), false);
            } else if (json.has("error")) {
                showDialog("Registration Failed", json.getString("error"), false);
            } else {
                showDialog("Registration Failed", "Unexpected response from server", false);
            }
        } catch (Exception e) {
            Log.e("JSONError", "Error parsing response", e);
            showDialog("Response Error", "Unable to process the server response. Please try again.", false);
        } finally {
            // In finally so the progress dialog closes on success, on an error dialog and on a
            // parse failure alike.
            progressDialog.dismiss();
        }
    }

    public final void handleRegistrationError(VolleyError error) {
        Log.e("RegistrationError", "Full Error: " + error.toString());
        // When error.networkResponse is present, its body is parsed for an "error" field. A body that is not
        // JSON is shown as it is.
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String jsonResponse = new String(error.networkResponse.data);
            Log.e("RegistrationError", "HTTP Status: " + statusCode);
            Log.e("RegistrationError", "Response Data: " + jsonResponse);
            try {
                JSONObject errorJson = new JSONObject(jsonResponse);
                String message = errorJson.optString("error", "Registration failed");
                showDialog("Registration Failed", message, false);
            } catch (Exception e) {
                Log.e("RegistrationError", "JSON Parse Error: " + e.getMessage());
                showDialog("Server Error", jsonResponse, false);
            }
        } else {
            Log.e("RegistrationError", "No network response");
            showDialog("Network Error", "Please check your connection and try again.", false);
        }
        progressDialog.dismiss();
    }

    /**
     * OK button handler; when shouldFinish is true it closes the activity as well as the dialog.
     */
    public final void onDialogButtonClicked(AlertDialog dialog, boolean shouldFinish, View v) {
        dialog.dismiss();
        if (shouldFinish) {
            finish();
        }
    }

    public final void onDialogDismissed(boolean shouldFinish, DialogInterface dialog) {
        // The dismiss listener also fires after the OK button path, and the isFinishing check
        // keeps finish from being requested twice.
        if (shouldFinish && !isFinishing()) {
            finish();
        }
    }

    public final void sendRegistrationRequest() {
        // The base URL comes from NativeUtils and is decrypted at call time; the register path is
        // appended to it.
        String registerUrl = StringEncryptionUtil.decrypt(NativeUtils.getWebsiteURL()) + "/register_v2.php";

        Request<String> stringRequest = new StringRequest(
            Request.Method.POST, registerUrl,
            response -> handleRegistrationResponse(response),
            error -> handleRegistrationError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley's StringRequest encodes getParams as a form body, so this header only
                // restates that encoding.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Username, password, email and phone are trimmed here, but validateInputs checks
                // them untrimmed, so a field of only spaces passes validation and is sent empty.
                params.put("username", usernameField.getText().toString().trim());
                params.put("password", passwordField.getText().toString().trim());
                params.put("email", emailField.getText().toString().trim());
                params.put("phone", phoneField.getText().toString().trim());
                params.put("deviceid", deviceId);
                // The referral code is sent untrimmed and only when non-empty, while referstatus
                // is always sent as "0".
                if (!referralField.getText().toString().isEmpty()) {
                    params.put("referedperson", referralField.getText().toString());
                }
                params.put("referstatus", "0");
                // Hardware and build identifiers from DeviceInfo go with every registration
                // alongside the android_id.
                DeviceInfo deviceInfo = DeviceInfo.get(RegistrationActivity.this);
                params.put("hardware_hash", deviceInfo.getHardwareHash());
                params.put("build_fingerprint", deviceInfo.getBuildFingerprint());
                params.put("brand", deviceInfo.getBrand());
                params.put("model", deviceInfo.getModel());
                params.put("manufacturer", deviceInfo.getManufacturer());
                params.put("hardware", deviceInfo.getHardware());
                params.put("board", deviceInfo.getBoard());
                return params;
            }
        };

        // The tag lets onDestroy cancel this request so its callbacks do not reach a destroyed
        // activity.
        stringRequest.setTag(TAG);
        KFFApplication.requestQueueFrom(this).add(stringRequest);
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so the dialog shows over an empty activity; shouldFinish
        // true makes it non-cancelable and closes the activity when dismissed.
        if (isAppTampered()) {
            showDialog("Unauthorized App", "Please download and install the official version to continue.", true);
            return;
        }

        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.registrationLayout);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.IdRes.rootView), (v, insets) -> applyWindowInsets(v, insets));

        deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking Details....");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        emailField = findViewById(AppResources.IdRes.emailField);
        usernameField = findViewById(AppResources.IdRes.usernameField);
        passwordField = findViewById(AppResources.IdRes.passwordField);
        referralField = findViewById(AppResources.IdRes.referralField);
        phoneField = findViewById(AppResources.IdRes.phoneField);
        registerButton = findViewById(AppResources.IdRes.registerButton);

        // Email is filled from the account picker through onActivityResult rather than being typed
        // in.
        emailField.setOnClickListener(this::onEmailFieldClicked);
        registerButton.setOnClickListener(this::onRegisterClicked);
    }

    @Override
    public void onDestroy() {
        // Cancelled Volley requests deliver no response or error, so neither handler runs after
        // the activity is gone.
        KFFApplication.requestQueueFrom(this).cancelAll(TAG);
        super.onDestroy();
    }

    /**
     * Normalises any dialog message; for example "Server Error: {"error":"Name taken"}" loses its
     * prefix, is recognised as JSON and becomes "Name taken", and null or blank input becomes a
     * generic retry message.
     */
    public final String formatErrorMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "Something went wrong. Please try again.";
        }

        // replace removes every occurrence, not only a leading one; "Registration Error: " is
        // removed before "Error: " so that no stray "Registration " is left behind.
        message = message.trim()
                .replace("Registration Error: ", "")
                .replace("Server Error: ", "")
                .replace("Error: ", "")
                .replace("error: ", "");

        try {
            // Only text that starts with "{" and mentions an "error" key is parsed, and a parse
            // failure keeps the stripped text as it is.
            if (message.startsWith("{") && message.contains("\"error\"")) {
                JSONObject errorJson = new JSONObject(message);
                message = errorJson.optString("error", message);
            }
        } catch (Exception ignored) {}

        return message;
    }

    public final void showDialog(String title, String message, boolean shouldFinish) {
        // Showing a dialog on a finishing or destroyed activity would fail, so such messages are
        // dropped.
        if (isFinishing() || isDestroyed()) return;

        View dialogView = LayoutInflater.from(this).inflate(AppResources.LayoutRes.dialogLayout, null);

        TextView tvTitle = dialogView.findViewById(AppResources.IdRes.dialogTitle);
        TextView tvMessage = dialogView.findViewById(AppResources.IdRes.dialogMessage);
        Button btnOk = dialogView.findViewById(AppResources.IdRes.dialogOkButton);

        tvTitle.setText(title);
        tvMessage.setText(formatErrorMessage(message));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // A dialog that closes the activity cannot be dismissed by Back or an outside touch, so
        // the user has to press OK.
        dialog.setCancelable(!shouldFinish);
        dialog.setCanceledOnTouchOutside(!shouldFinish);

        btnOk.setOnClickListener(v -> onDialogButtonClicked(dialog, shouldFinish, v));
        dialog.setOnDismissListener(d -> onDialogDismissed(shouldFinish, d));

        dialog.show();

        // Makes the window background transparent so only the inflated layout's own background
        // shows; it is done after show, once the window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Checks the fields in order email, username, password, phone and stops at the first empty
     * one, marking it with an error and focusing it; referral is optional.
     */
    public final boolean validateInputs() {
        if (emailField.getText().toString().isEmpty()) {
            emailField.setError("Email is required");
            emailField.requestFocus();
            return false;
        }
        if (usernameField.getText().toString().isEmpty()) {
            usernameField.setError("Username is required");
            usernameField.requestFocus();
            return false;
        }
        if (passwordField.getText().toString().isEmpty()) {
            passwordField.setError("Password is required");
            passwordField.requestFocus();
            return false;
        }
        if (phoneField.getText().toString().isEmpty()) {
            phoneField.setError("Mobile Number is Required");
            phoneField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, cancellations and null data are ignored, which leaves
        // the email field unchanged.
        if (requestCode == ACCOUNT_PICKER_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String email = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) {
                emailField.setText(email);
            }
        }
    }

    /**
     * SecurityDetector.analyze runs on every call, before the other checks are evaluated; the app
     * counts as tampered when the signature fails, it runs outside the primary user, or the
     * detector reports it compromised.
     */
    public final boolean isAppTampered() {
        SecurityDetector.SecurityDetails details = SecurityDetector.analyze(this);
        Log.e("ET_SECURITY", "[RegistrationActivity] securityDetails=" + details.details);
        return !verifySignature() || isSecondaryUserOrClone() || details.compromised;
    }

    // True when the app runs outside the primary user, e.g. in a work profile or a cloned space.
    public final boolean isSecondaryUserOrClone() {
        int uid = android.os.Process.myUid();
        // Android uids are per-user: uid = userId * 100000 + appId, so any uid of 100000 or more
        // belongs to a user other than user 0.
        if (uid >= 100000) return true;

        UserManager userManager = (UserManager) getSystemService(USER_SERVICE);
        if (userManager != null && !userManager.isSystemUser()) {
            return true;
        }

        // Last check: a data directory under /data/user/ that is not user 0's, for example
        // /data/user/10/..., counts as another user.
        String dataDir = getApplicationInfo().dataDir;
        return dataDir != null
                && dataDir.contains("/data/user/")
                && !dataDir.contains("/data/user/0/");
    }

    // Accepts the APK when a signing certificate passes the native check or matches the release hash.
    public final boolean verifySignature() {
        try {
            PackageManager pm = getPackageManager();
            Signature[] signatures;

            // From API 28 the signing certificates come from SigningInfo; older releases use the
            // deprecated signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo info = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            // Any one signer that passes is enough; each certificate is hashed with SHA-256, and a
            // null hash is skipped.
            for (Signature signature : signatures) {
                byte[] certBytes = signature.toByteArray();
                byte[] hash = sha256(certBytes);
                if (hash != null) {
                    // When the native library is not loaded, the UnsatisfiedLinkError is swallowed
                    // and the Java hex comparison below decides instead.
                    try {
                        if (SecurityNative.isSignatureValidNative(hash)) {
                            return true;
                        }
                    } catch (UnsatisfiedLinkError ignored) {
                    }

                    String currentHash = bytesToHex(hash);
                    Log.d("ET_SECURITY", "[RegistrationActivity] certificateHash=" + currentHash);
                    if (isCertificateHashValid(currentHash)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SecurityCheck", "Signature verification error", e);
        }
        // Reached when no signer matched or any lookup threw, and in either case the app is
        // treated as tampered.
        return false;
    }

    public final boolean isCertificateHashValid(String currentHash) {
        if (releaseHash.equals(currentHash)) {
            return true;
        }
        Log.e("ET_SECURITY", "[RegistrationActivity] rejected certificateHash=" + currentHash
                + " expectedReleaseHash=" + releaseHash);
        return false;
    }

    /**
     * Returns null when SHA-256 is unavailable, which verifySignature treats as a certificate that
     * does not match.
     */
    public final byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    public final String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte gives exactly two lowercase digits even for negative values, so a 32-byte
        // digest gives 64 characters in the same form as releaseHash.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
