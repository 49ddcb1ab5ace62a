/*
 * Withdrawal limits are first read from SharedPreferences and shown at once, then replaced by a
 * settings fetch whose minimum and daily limit are saved back. The balance text is written both by
 * a one-off wallet fetch and by an observed DAO query, so whichever reports last is what shows.
 * onSubmitClick and onRetrySubmit run the same checks before calling the view model. Each
 * WithdrawState sets the submitting flag, which blocks both entry points and disables the button.
 * clearMessages is called once a receipt or error has been shown.
 */
package com.velbeto.extremetour.Activity;

import app.api.WalletApi;
import app.api.WithdrawSettingsService;
import app.api.WithdrawalService;
import app.data.WalletDao;
import app.data.WalletEntity;
import app.payment.WithdrawState;
import app.payment.WithdrawViewModel;
import com.velbeto.extremetour.R;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.velbeto.extremetour.Model.ApiDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdrawal screen. It takes a payout method and an amount, checks the amount against a minimum,
 * and submits through WithdrawViewModel. The view model's state drives the progress dialog, the
 * submit button and the result dialogs.
 */
public class MyWithdraw extends AppCompatActivity {

    /**
     * SharedPreferences file that caches the values from the settings fetch under the two keys
     * below.
     */
    public static final String PREFS_NAME = "MyAppPrefs";
    public static final String KEY_DAILY_WITHDRAW_REQUEST_LIMIT = "daily_withdraw_request_limit";
    public static final String KEY_MIN_WITHDRAW_AMOUNT = "min_withdraw_amount";
    /**
     * Fallback minimum, used when the prefs have no cached value and the settings fetch has not
     * succeeded.
     */
    public static final int DEFAULT_MIN_WITHDRAW = 150;

    // Views
    public TextView balanceText;
    public TextInputEditText accountInput, amountInput;
    public TextView infoText, remainingText, usedText, limitText, minAmountText;
    public Button submitButton;
    /**
     * One dialog instance, reused for every submitting state and dismissed when a non-submitting
     * state arrives.
     */
    public ProgressDialog progressDialog;
    public MaterialCardView bkashCard, nagadCard, rocketCard;

    // Data
    public SharedPreferences prefs;
    public ApiDatabase database;
    public WalletDao walletDao;
    public WalletApi walletService;
    public WithdrawSettingsService withdrawLimitService;
    public WithdrawViewModel withdrawViewModel;
    // State
    public String selectedMethod = null;
    /**
     * Mirrors the view model's submitting state through setSubmitting, so taps during a request
     * are ignored.
     */
    public boolean submitting = false;
    public int minAmount = DEFAULT_MIN_WITHDRAW;
    /**
     * A value of 0 or less means no daily request limit; updateLimitViews then shows the unlimited
     * text.
     */
    public int dailyLimit = 0;
    public int dailyUsed = 0;
    /**
     * -1 means unknown or unlimited; updateLimitViews then derives the count from dailyLimit -
     * dailyUsed.
     */
    public int remainingRequests = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_withdraw);
        // With edge-to-edge enabled the layout draws under the system bars, so the root is padded
        // by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), MyWithdraw::applyWithdrawInsets);

        // Initialize views
        balanceText = findViewById(R.id.balanceText);
        accountInput = findViewById(R.id.accountInput);
        amountInput = findViewById(R.id.amountInput);
        infoText = findViewById(R.id.infoText);
        remainingText = findViewById(R.id.remainingText);
        usedText = findViewById(R.id.usedText);
        limitText = findViewById(R.id.limitText);
        minAmountText = findViewById(R.id.minAmountText);
        submitButton = findViewById(R.id.submitButton);

        // Toolbar
        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        // Data initialization
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        database = ApiDatabase.getInstance(this);
        walletDao = database.getWalletDao();

        // Services
        walletService = new WalletApi(this);
        withdrawLimitService = new WithdrawSettingsService(this);

        // ViewModel setup
        withdrawViewModel = new ViewModelProvider(this).get(WithdrawViewModel.class);
        // Observing with this activity as lifecycle owner ties the callbacks to the screen;
        // handleWithdrawState receives every state the view model publishes.
        withdrawViewModel.getState().observe(this, this::handleWithdrawState);

        // Progress Dialog setup
        progressDialog = new ProgressDialog(this);

        // Card buttons
        bkashCard = findViewById(R.id.bkashCard);
        nagadCard = findViewById(R.id.nagadCard);
        rocketCard = findViewById(R.id.rocketCard);
        bkashCard.setOnClickListener(this::onBkashClick);
        nagadCard.setOnClickListener(this::onNagadClick);
        rocketCard.setOnClickListener(this::onRocketClick);

        // Load data
        loadWithdrawLimits();
        // The network fetch and the DAO observer below both write balanceText, so it may update
        // twice.
        loadWalletBalance();
        observeWallet();

        // Submit button
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private static WindowInsetsCompat applyWithdrawInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsets;
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onBkashClick(View v) {
        selectPaymentMethod("bKash");
    }

    public final void onNagadClick(View v) {
        selectPaymentMethod("Nagad");
    }

    public final void onRocketClick(View v) {
        selectPaymentMethod("Rocket");
    }

    /**
     * Checks run in order: busy flag, method chosen, both fields non-blank, amount parses, amount
     * meets the minimum. Each failure shows a message and stops. For example " 200 " parses to 200
     * after trimming. "abc" or "99999999999", which is beyond int range, throws
     * NumberFormatException and gives the valid-amount toast. With minAmount 150, an amount of 100
     * fails validateAmount.
     */
    public final void onSubmitClick(View v) {
        if (submitting) return;
        if (selectedMethod == null) {
            Toast.makeText(this, "Please select a payment method", Toast.LENGTH_SHORT).show();
            return;
        }
        if (accountInput.getText().toString().trim().isEmpty() || amountInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(amountInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid amount", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validateAmount(amount)) return;
        withdrawViewModel.submitWithdrawal(
                accountInput.getText().toString().trim(),
                amount,
                selectedMethod
        );
    }

    /**
     * Cached values are rendered first so the screen is never blank, then the settings fetch may
     * replace them. dailyUsed is reset to 0 because it is never cached.
     */
    public final void loadWithdrawLimits() {
        minAmount = prefs.getInt(KEY_MIN_WITHDRAW_AMOUNT, DEFAULT_MIN_WITHDRAW);
        int limit = prefs.getInt(KEY_DAILY_WITHDRAW_REQUEST_LIMIT, 0);
        dailyLimit = limit;
        dailyUsed = 0;
        // For example a cached limit of 5 gives 5 remaining; a cached limit of 0 gives -1, shown
        // as unlimited.
        remainingRequests = limit <= 0 ? -1 : limit;
        updateLimitViews();
        withdrawLimitService.fetchSettings(new WithdrawSettingsService.SettingsCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int apiMinWithdraw = response.optInt(
                        "minimum_withdraw_amount",
                        DEFAULT_MIN_WITHDRAW
                );
                // The response is applied only when success is true and the minimum is positive.
                // Otherwise every field, daily limits included, keeps its cached or default value.
                // For example success true with minimum_withdraw_amount 0 changes nothing.
                if (response.optBoolean("success", false) && apiMinWithdraw > 0) {
                    minAmount = apiMinWithdraw;
                    dailyLimit = Math.max(0, response.optInt("daily_withdraw_request_limit", 0));
                    dailyUsed = Math.max(0, response.optInt("daily_withdraw_request_used", 0));
                    // The server's remaining count is preferred, falling back to limit minus used.
                    // For example limit 5, used 2 and no remaining field gives 3. A negative
                    // result is clamped to 0, and a zero limit gives -1.
                    remainingRequests = dailyLimit > 0
                            ? Math.max(0, response.optInt(
                            "daily_withdraw_request_remaining",
                            dailyLimit - dailyUsed
                    ))
                            : -1;
                    // Only the minimum and the limit are cached, not used or remaining, so the
                    // next launch starts from used 0.
                    prefs.edit()
                            .putInt(KEY_MIN_WITHDRAW_AMOUNT, minAmount)
                            .putInt(KEY_DAILY_WITHDRAW_REQUEST_LIMIT, dailyLimit)
                            .apply();
                }
                updateLimitViews();
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable throwable) {
                // On failure the cached or default values stay and are simply rendered again.
                Log.w(
                        "MyWithdraw",
                        "Using default withdraw limit. status="
                                + statusCode
                                + " body="
                                + responseBody
                                + " error="
                                + (throwable != null ? throwable.toString() : "none")
                );
                updateLimitViews();
            }
        });
    }

    /**
     * Checks only the lower bound and reports failure in a dialog without a retry button. With
     * minAmount 150, 149 fails and 150 passes.
     */
    public final boolean validateAmount(int amount) {
        if (amount < minAmount) {
            showErrorDialog(
                    "Withdrawal Failed",
                    "The minimum withdrawal amount is ৳" + minAmount,
                    false
            );
            return false;
        }
        return true;
    }

    /**
     * A limit above zero shows numeric counts. Otherwise remaining and limit show the infinity
     * sign while the used count is still shown. For example limit 5, remainingRequests -1 and used
     * 7 gives max(0, -2) = 0 remaining.
     */
    public final void updateLimitViews() {
        String info;
        if (dailyLimit > 0) {
            int remaining = remainingRequests >= 0
                    ? remainingRequests
                    : Math.max(0, dailyLimit - dailyUsed);
            info = "আজ আপনি আরও " + remaining + " বার উইথড্র করতে পারবেন";
            remainingText.setText(String.valueOf(remaining));
            usedText.setText(String.valueOf(dailyUsed));
            limitText.setText(String.valueOf(dailyLimit));
        } else {
            info = "আজকের উইথড্র সংখ্যার কোনো সীমা নেই";
            remainingText.setText("∞");
            usedText.setText(String.valueOf(dailyUsed));
            limitText.setText("∞");
        }
        infoText.setText(info);
        minAmountText.setText("সর্বনিম্ন উইথড্র: ৳" + minAmount);
        infoText.setVisibility(View.VISIBLE);
    }

    /**
     * This string is sent unchanged to submitWithdrawal. The equals checks below must match the
     * spellings passed by the card handlers. The chosen card gets stroke 2 and the checked state,
     * and the others are reset.
     */
    public final void selectPaymentMethod(String method) {
        // method must be non-null, since each check calls method.equals; the card handlers always
        // pass a literal.
        selectedMethod = method;
        bkashCard.setStrokeWidth(method.equals("bKash") ? 2 : 1);
        nagadCard.setStrokeWidth(method.equals("Nagad") ? 2 : 1);
        rocketCard.setStrokeWidth(method.equals("Rocket") ? 2 : 1);

        bkashCard.setChecked(method.equals("bKash"));
        nagadCard.setChecked(method.equals("Nagad"));
        rocketCard.setChecked(method.equals("Rocket"));
    }

    public final void loadWalletBalance() {
        walletService.fetchWallet(new WalletApi.WalletCallback() {
            @Override
            public void onSuccess(WalletEntity wallet) {
                // The fetched wallet's withdrawable amount replaces whatever the DAO observer last
                // wrote.
                balanceText.setText("BDT " + wallet.withdrawableamount);
            }
            @Override
            public void onAuthRequired() {
                Toast.makeText(MyWithdraw.this, "Authentication required", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(WalletApi.WalletError error) {
                Toast.makeText(MyWithdraw.this, "Error fetching wallet data", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onNotFound() {
                Toast.makeText(MyWithdraw.this, "No wallet data found", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void observeWallet() {
        // A null value, such as when no wallet is stored, leaves the previous text unchanged.
        walletDao.getApi().observe(this, wallet -> {
            if (wallet != null) {
                balanceText.setText("BDT " + wallet.withdrawableamount);
            }
        });
    }

    /**
     * Returns the "error" field when the text is a JSON object that has one. Otherwise it strips a
     * case-insensitive "error:" prefix, six characters, or returns the text unchanged. For example
     * '{"error":"Limit reached"}' gives "Limit reached", "Error: Low balance" gives "Low balance",
     * and "timeout" stays "timeout". JSON without an "error" key falls through to the prefix check
     * on the raw text. The only caller checks for null first.
     */
    public final String parseErrorMessage(String errorMessage) {
        try {
            JSONObject json = new JSONObject(errorMessage);
            if (json.has("error")) {
                return json.getString("error");
            }
        } catch (JSONException e) {
            // Not JSON; handled as plain text below
        }

        if (errorMessage.toLowerCase().startsWith("error:")) {
            return errorMessage.substring(6).trim();
        }
        return errorMessage;
    }

    /**
     * The submitting flag and progress dialog are updated first. Then only one outcome is handled,
     * in order of precedence: receipt, then auth required, then error message. Each branch calls
     * clearMessages after showing its result, so a later delivery of the same state does not
     * repeat the toast or dialog.
     */
    public final void handleWithdrawState(WithdrawState state) {
        setSubmitting(state.isSubmitting());
        if (state.isSubmitting()) {
            progressDialog.setMessage("Processing Withdraw...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Successive submitting states would otherwise try to show the same dialog again.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        WithdrawalService.WithdrawalResult receipt = state.getReceipt();
        if (receipt != null) {
            Toast.makeText(
                    MyWithdraw.this,
                    "Withdrawal successful. TXNID: " + receipt.getTxnid(),
                    Toast.LENGTH_LONG
            ).show();
            // Messages are cleared before finish so the receipt is not handled a second time.
            withdrawViewModel.clearMessages();
            finish();
            loadWalletBalance();
            return;
        }
        if (state.isAuthRequired()) {
            // The auth message is shown as given, without passing it through parseErrorMessage.
            showErrorDialog("Authentication Required", state.getErrorMessage(), false);
            withdrawViewModel.clearMessages();
            return;
        }
        if (state.getErrorMessage() != null) {
            showErrorDialog(
                    "Withdrawal Failed",
                    parseErrorMessage(state.getErrorMessage()),
                    false
            );
            withdrawViewModel.clearMessages();
        }
    }
    /**
     * Keeps the flag and the button in step; the flag also guards onSubmitClick and onRetrySubmit.
     */
    public final void setSubmitting(boolean isSubmitting) {
        submitting = isSubmitting;
        if (submitButton != null) {
            submitButton.setEnabled(!isSubmitting);
        }
    }
    /**
     * Inflates a new dialog view on every call, with a fixed subtitle. The retry button is made
     * visible and wired to onRetrySubmit only when showRetry is true.
     */
    public final void showErrorDialog(String title, String message, boolean showRetry) {
        // A null parent is passed because the AlertDialog takes ownership of the view through
        // setView.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_error_dailog, null);

        TextView errorTitle = view.findViewById(R.id.errorTitle);
        TextView errorSubtitle = view.findViewById(R.id.errorSubtitle);
        TextView errorMessage = view.findViewById(R.id.errorMessage);
        MaterialButton retryButton = view.findViewById(R.id.retryButton);
        MaterialButton closeButton = view.findViewById(R.id.closeButton);

        errorTitle.setText(title);
        errorSubtitle.setText("Please try again");
        errorMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // getWindow can return null, so the custom background is applied only when a window
        // exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dailog_bg);
        }
        if (showRetry) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(v -> onRetrySubmit(dialog, v));
        } else {
            retryButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    /**
     * Close-button handler; it dismisses only the dialog instance it was bound to.
     */
    public static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Repeats onSubmitClick's checks after dismissing the dialog. Blank input returns silently,
     * and a parse failure opens a new error dialog instead of a toast.
     */
    public final void onRetrySubmit(AlertDialog dialog, View v) {
        if (submitting) return;
        dialog.dismiss();
        if (selectedMethod == null
                || accountInput.getText().toString().trim().isEmpty()
                || amountInput.getText().toString().trim().isEmpty()) {
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(amountInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            showErrorDialog("Invalid Amount", "Please enter a valid amount", false);
            return;
        }
        if (!validateAmount(amount)) return;
        withdrawViewModel.submitWithdrawal(
                accountInput.getText().toString().trim(),
                amount,
                selectedMethod
        );
    }

    /**
     * Cancels the wallet and settings requests and closes a showing progress dialog when the
     * screen is destroyed.
     */
    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        if (walletService != null) {
            walletService.cancel();
        }
        if (withdrawLimitService != null) {
            withdrawLimitService.cancel();
        }
    }
}
