/*
 * Lets the user pick one of three mobile payment methods, copy that method's receiving number, and
 * submit a transaction ID for verification. onCreate builds a progress dialog, subscribes to the
 * TransactionViewModel state, looks up the views, then wires the copy, verify and method-selection
 * listeners and preselects bkash. Receiving numbers come from two sources: a remote instruction
 * loader, whose first record is shown and written to the local repository on a background thread,
 * and a repository LiveData that repaints the numbers whenever the stored row changes. Verify
 * clicks pass through verifyPayment, which checks the submitting flag and the selected method
 * before handing off to the view model; the view model's state then drives the loader and the
 * result dialog.
 */
package com.velbeto.extremetour.Activity;

import app.data.PaymentEntity;
import app.data.PaymentInstructionLoader;
import app.data.PaymentRepository;
import app.payment.TransactionViewModel;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.velbeto.extremetour.Model.PaymentDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import res.AppResources;

public class AddMoneyPage extends AppCompatActivity {

    public Calendar calendar;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    public CardView copyBkashCard;
    public CardView copyNagadCard;
    public CardView copyRocketCard;

    public MaterialCardView bkashMethodCard;
    public MaterialCardView rocketMethodCard;
    public MaterialCardView nagadMethodCard;

    public TextInputEditText bkashTxnInput;
    public TextInputEditText amountInput;
    public TextInputEditText nagadTxnInput;
    public TextInputEditText referenceInput;
    public TextInputEditText rocketTxnInput;
    public TextInputEditText phoneInput;

    public LinearLayout bkashDetailsLayout;
    public LinearLayout nagadDetailsLayout;
    public LinearLayout rocketDetailsLayout;

    public TextView bkashNumberText;
    public TextView nagadNumberText;
    public TextView rocketNumberText;

    public CardView bkashVerifyCard;
    public CardView nagadVerifyCard;
    public CardView rocketVerifyCard;

    public ClipboardManager clipboardManager;
    public ClipData clipData;

    /**
     * Holds "bkash", "ROCKET" or "Nagad" once a card is tapped or selectDefaultMethod runs.
     * verifyPayment compares it case-insensitively with the method of the pressed verify button,
     * so the casing here does not have to match the verify handlers.
     */
    public String selectedMethod = null;

    /**
     * True while a verification is in flight. It is changed only through setSubmitting, so the
     * three verify cards are disabled in step with it, and verifyPayment reads it first to drop
     * repeated taps.
     */
    public boolean submitting = false;
    public Toolbar toolbar;

    public PaymentDatabase paymentDatabase;

    public PaymentRepository paymentRepository;

    public TransactionViewModel paymentViewModel;
    public ProgressDialog progressDialog;

    public String selectedMethodLabel;
    public String pendingTransactionId;

    /**
     * Returns at once if a submission is already running. Otherwise it marks submitting, shows the
     * progress dialog, and then rejects a null selection or a mismatch. Each rejection path must
     * dismiss the dialog and clear submitting itself, because no view-model state change follows
     * to do it. Example: with the Nagad card selected, pressing the ROCKET verify button compares
     * "Nagad" with "ROCKET", the check fails, and Method Mismatch is shown.
     */
    public final void verifyPayment(String userMethod, String transactionId) {

        if (submitting) return;

        // Set before the checks so that a second tap during them is dropped. Once the submit call
        // goes out, the state observer in onCreate drives this flag.
        setSubmitting(true);
        progressDialog.show();
        Log.d("DEBUG", "Selected Method: " + selectedMethod);
        Log.d("DEBUG", "Verification Method: " + userMethod);

        // 🔥 Method auto-check
        if (selectedMethod == null) {
            progressDialog.dismiss();
            setSubmitting(false);
            showResultDialog(
                    false,
                    "Payment Method Required",
                    "Please select a payment method first."
            );
            return;
        }

        // 🔥 Method mismatch check
        if (!selectedMethod.equalsIgnoreCase(userMethod)) {
            progressDialog.dismiss();
            setSubmitting(false);
            showResultDialog(
                    false,
                    "Method Mismatch",
                    "Selected method does not match. Please select the correct payment method."
            );
            return;
        }

        // From here the dialog stays up and submitting stays true until the observer receives a
        // state whose isSubmitting is false. The transaction ID is passed on unchanged, even when
        // it is an empty string.
        paymentViewModel.submit(transactionId, userMethod);
    }

    /**
     * Inflates dialog_result into a dialog that cannot be cancelled and colours the icon and OK
     * button with the success colour or dark red. Only a success dialog finishes the activity when
     * OK is pressed; after a failure the user stays on the page and can retry.
     */
    public final void showResultDialog(boolean isSuccess, String title, String message) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(
                AppResources.LayoutRes.dialog_result, null);

        builder.setView(view);

        ImageView icon = view.findViewById(AppResources.IdRes.dialog_icon);
        TextView tvTitle = view.findViewById(AppResources.IdRes.dialog_title);
        TextView tvMessage = view.findViewById(AppResources.IdRes.dialog_message);
        MaterialButton btnOk = view.findViewById(AppResources.IdRes.dialog_ok_button);

        tvTitle.setText(title);
        tvMessage.setText(message);

        if (isSuccess) {
            icon.setImageResource(AppResources.DrawableRes.ic_success);
            icon.setColorFilter(
                    getResources().getColor(AppResources.ColorRes.success_color));

            btnOk.setBackgroundTintList(
                    getResources().getColorStateList(
                            AppResources.ColorRes.success_color));

        } else {
            icon.setImageResource(android.R.drawable.ic_dialog_alert);
            icon.setColorFilter(
                    getResources().getColor(android.R.color.holo_red_dark));

            btnOk.setBackgroundTintList(
                    getResources().getColorStateList(
                            android.R.color.holo_red_dark));
        }

        // Created before the OK listener is set, so the lambda can capture the dialog and dismiss
        // it.
        AlertDialog dialog = builder.create();

        // With both flags off, the dialog closes only through OK, so the success path always
        // reaches finish().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();

            if (isSuccess) {
                finish();
            }
        });

        dialog.show();

        // The transparent window background lets the inflated layout's own background define how
        // the dialog looks.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }



    /**
     * The order of steps matters. paymentRepository is assigned before setupPaymentInstructions
     * reads it, and every view is looked up before the listeners and selectDefaultMethod use them.
     * Because the state observer is registered before the verify cards are found, setSubmitting
     * null-checks those cards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(AppResources.LayoutRes.activity_add_money);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying ....");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        paymentViewModel = new ViewModelProvider(this).get(TransactionViewModel.class);


        // Each state emission syncs submitting and the progress dialog, then shows at most one
        // result dialog, checked in the order success, auth-required, error. clearMessages follows
        // each dialog so that a redelivered state does not show the same dialog again.
        paymentViewModel.getState().observe(this, state -> {

            setSubmitting(state.isSubmitting());

            // 🔄 Loader control
            if (state.isSubmitting()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // ✅ SUCCESS
            if (state.getSuccessMessage() != null) {

                showResultDialog(
                        true,
                        "Success",
                        state.getSuccessMessage()
                );

                paymentViewModel.clearMessages();
            }

// 🔐 AUTH REQUIRED CASE
            else if (state.isAuthRequired()) {
                showResultDialog(
                        false,
                        "Authentication Required",
                        state.getErrorMessage()
                );
                paymentViewModel.clearMessages();
            }

// ❌ ERROR CASE
            else if (state.getErrorMessage() != null) {

                showResultDialog(
                        false,
                        "Transaction Failed",
                        state.getErrorMessage()
                );

                paymentViewModel.clearMessages();
            }
        });

        paymentDatabase = PaymentDatabase.getInstance(this);
        paymentRepository=paymentDatabase.getPaymentRepository();

        clipboardManager =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        copyBkashCard = findViewById(AppResources.IdRes.copy_bkash_card);
        copyNagadCard = findViewById(AppResources.IdRes.copy_nagad_card);
        copyRocketCard = findViewById(AppResources.IdRes.copy_rocket_card);

        bkashMethodCard = findViewById(AppResources.IdRes.bkash_method_card);
        rocketMethodCard = findViewById(AppResources.IdRes.rocket_method_card);
        nagadMethodCard = findViewById(AppResources.IdRes.nagad_method_card);

        bkashDetailsLayout = findViewById(AppResources.IdRes.bkash_details_layout);
        nagadDetailsLayout = findViewById(AppResources.IdRes.nagad_details_layout);
        rocketDetailsLayout = findViewById(AppResources.IdRes.rocket_details_layout);

        bkashVerifyCard = findViewById(AppResources.IdRes.bkash_verify_card);
        nagadVerifyCard = findViewById(AppResources.IdRes.nagad_verify_card);
        rocketVerifyCard = findViewById(AppResources.IdRes.rocket_verify_card);

        bkashNumberText = findViewById(AppResources.IdRes.bkash_number_text);
        nagadNumberText = findViewById(AppResources.IdRes.nagad_number_text);
        rocketNumberText = findViewById(AppResources.IdRes.rocket_number_text);

        bkashTxnInput = findViewById(AppResources.IdRes.bkash_txn_input);
        amountInput = findViewById(AppResources.IdRes.amount_input);

        nagadTxnInput = findViewById(AppResources.IdRes.nagad_txn_input);
        referenceInput = findViewById(AppResources.IdRes.reference_input);

        rocketTxnInput = findViewById(AppResources.IdRes.rocket_txn_input);
        phoneInput = findViewById(AppResources.IdRes.phone_input);



        setupPaymentInstructions();
        bindCopyClickListeners();
        bindVerifyClickListeners();
        bindMethodSelectionListeners();

        selectDefaultMethod();
    }

    /**
     * Keeps the flag and the enabled state of all three verify cards in step. The null checks
     * cover calls that arrive before onCreate has found the cards.
     */
    public final void setSubmitting(boolean value) {
        submitting = value;

        if (bkashVerifyCard != null) bkashVerifyCard.setEnabled(!value);
        if (nagadVerifyCard != null) nagadVerifyCard.setEnabled(!value);
        if (rocketVerifyCard != null) rocketVerifyCard.setEnabled(!value);
    }


    /**
     * Mirrors the bkash card's click handler, so the page opens with bkash checked and only the
     * bkash details visible.
     */
    public final void selectDefaultMethod() {

        selectedMethod = "bkash";

        bkashMethodCard.setChecked(true);
        rocketMethodCard.setChecked(false);
        nagadMethodCard.setChecked(false);

        bkashDetailsLayout.setVisibility(View.VISIBLE);
        rocketDetailsLayout.setVisibility(View.GONE);
        nagadDetailsLayout.setVisibility(View.GONE);
    }


    public final void bindCopyClickListeners() {
        copyBkashCard.setOnClickListener(this::onCopyBkashClick);
        copyNagadCard.setOnClickListener(this::onCopyNagadClick);
        copyRocketCard.setOnClickListener(this::onCopyRocketClick);
    }


    /**
     * Each card's handler sets selectedMethod, checks only its own card and shows only its own
     * details layout, which keeps exactly one method checked and visible. The string each handler
     * sets must match, ignoring case, the string the matching verify handler passes to
     * verifyPayment.
     */
    public final void bindMethodSelectionListeners() {

        bkashMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMethod = "bkash";

                bkashMethodCard.setChecked(true);
                rocketMethodCard.setChecked(false);
                nagadMethodCard.setChecked(false);

                bkashDetailsLayout.setVisibility(View.VISIBLE);
                rocketDetailsLayout.setVisibility(View.GONE);
                nagadDetailsLayout.setVisibility(View.GONE);
            }
        });

        rocketMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMethod = "ROCKET";

                rocketMethodCard.setChecked(true);
                bkashMethodCard.setChecked(false);
                nagadMethodCard.setChecked(false);

                rocketDetailsLayout.setVisibility(View.VISIBLE);
                bkashDetailsLayout.setVisibility(View.GONE);
                nagadDetailsLayout.setVisibility(View.GONE);


            }
        });

        nagadMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMethod = "Nagad";

                nagadMethodCard.setChecked(true);
                rocketMethodCard.setChecked(false);
                bkashMethodCard.setChecked(false);

                nagadDetailsLayout.setVisibility(View.VISIBLE);
                bkashDetailsLayout.setVisibility(View.GONE);
                rocketDetailsLayout.setVisibility(View.GONE);
            }
        });
    }

    public final void bindVerifyClickListeners() {
        bkashVerifyCard.setOnClickListener(this::onBkashVerifyClick);
        nagadVerifyCard.setOnClickListener(this::onNagadVerifyClick);
        rocketVerifyCard.setOnClickListener(this::onRocketVerifyClick);
    }


    /**
     * Only the first element of the loaded array is used. If any key is missing, getString throws;
     * the exception is caught and printed, and the displayed numbers and the stored row are left
     * as they were.
     */
    public final void setupPaymentInstructions() {

        PaymentInstructionLoader.loadPaymentInstructions(this, new PaymentInstructionLoader.PaymentInstructionCallback() {
            @Override
            public void onSuccess(JSONArray instructions) {
                try {
                    if (instructions.length() > 0) {
                        JSONObject payment = instructions.getJSONObject(0);

                        bkashNumberText.setText(payment.getString("bkash_number"));
                        nagadNumberText.setText(payment.getString("nagad_number"));
                        rocketNumberText.setText(payment.getString("rocket_number"));

                        PaymentEntity paymentEntity = new PaymentEntity(
                                payment.getString("bkash_number"),
                                payment.getString("nagad_number"),
                                payment.getString("rocket_number"),
                                payment.getString("addmoney"),
                                payment.getString("roomid"),
                                payment.getString("matchjoin")
                        );

                        // deleteAll runs before insert, so the repository ends up holding only the
                        // newest record. Both calls run on a new thread, off the main thread.
                        new Thread(() -> {
                            paymentRepository.deleteAll();
                            paymentRepository.insert(paymentEntity);
                        }).start();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }


        });

        // Fills the number fields from the stored row, so numbers from an earlier load still
        // appear even when the loader reports an error. The row inserted above also reaches the
        // screen again through this observer.
        paymentRepository.getApi().observe(this, new Observer<PaymentEntity>() {
            @Override
            public void onChanged(PaymentEntity paymentEntity) {
                if (paymentEntity != null) {
                    bkashNumberText.setText(paymentEntity.bkash);
                    nagadNumberText.setText(paymentEntity.nagad);
                    rocketNumberText.setText(paymentEntity.rocket);
                }
            }
        });


    }

    /**
     * Copies the number exactly as it is displayed, so the copy reflects whichever source, loader
     * or stored row, last set the field.
     */
    public final void onCopyBkashClick(View v) {
        copyToClipboard(bkashNumberText.getText().toString());
    }

    public final void onCopyNagadClick(View v) {
        copyToClipboard(nagadNumberText.getText().toString());
    }

    public final void onCopyRocketClick(View v) {
        copyToClipboard(rocketNumberText.getText().toString());
    }

    /**
     * The literal "bkash" is compared with selectedMethod, so this button proceeds only while the
     * bkash card is selected. The input is trimmed of surrounding whitespace before it is passed
     * on.
     */
    public final void onBkashVerifyClick(View v) {
        verifyPayment(
                "bkash",
                bkashTxnInput.getText().toString().trim()
        );
    }

    public final void onNagadVerifyClick(View v) {
        verifyPayment(
                "Nagad",
                nagadTxnInput.getText().toString().trim()
        );
    }

    public final void onRocketVerifyClick(View v) {
        verifyPayment(
                "ROCKET",
                rocketTxnInput.getText().toString().trim()
        );
    }

    /**
     * Stores the text as a plain-text clip labelled "text", replacing the current primary clip,
     * and confirms with a toast.
     */
    public final void copyToClipboard(String text) {
        clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
    }

}
