/*
 * Runs the screen for joining one event as a thin view over JoinViewModel. onCreate binds the
 * widgets, reads the event id and game type from the launching intent, and subscribes renderState
 * to the view model's LobbyState. User input goes one way, as JoinAction values passed to
 * handleAction, and each visible change comes back through renderState, which hands the same state
 * to helpers for the buttons, input fields, confirmed player labels, progress dialog, and
 * navigation or errors. One-shot outcomes are acknowledged with consumeEvent, and the
 * suppressSelectionEvents flag keeps chip selection set in code from being sent back as a user
 * action.
 */
package com.velbeto.extremetour.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.velbeto.extremetour.R;
import com.velbeto.extremetour.ui.join.JoinAction;
import com.velbeto.extremetour.ui.join.JoinViewModel;

import androidx.annotation.NonNull;

import app.lobby.LobbyState;
import app.lobby.JoinSuccessDetails;

import java.util.ArrayList;

/**
 * Screen for joining one event. The player count is 1, 2 or 4. All widget state is set from
 * LobbyState in renderState, and the listeners only forward JoinAction values to the view model.
 */
public class JoinActivity extends AppCompatActivity {
    /**
     * Taken from the "id" extra, or -1 when the intent has none; passed with gameType to the view
     * model before the first load action.
     */
    public int eventId;
    public int gameType;
    public Button detailsButton;
    public LinearLayout confirmedLayout, inputsLayout,detailsLayout;
    public RelativeLayout summaryLayout;
    public Button joinButton;
    public TextView titleText,dateTimeText, prizeText, entryFeeText;
    public EditText playerOneInput, playerTwoInput, playerThreeInput, playerFourInput;
    public TextView confirmedPlayerOneText, confirmedPlayerTwoText, confirmedPlayerThreeText, confirmedPlayerFourText;
    public ChipGroup playerCountGroup;
    public Chip playerOneChip, playerTwoChip, playerFourChip;
    public Button payButton;
    // Progress dialog
    public ProgressDialog loadingDialog;
    public JoinViewModel viewModel;
    /**
     * Shared between updateButtons and the chip listener; true only while updateButtons sets the
     * chip selection, so those setChecked and clearCheck calls are not turned into
     * selectPlayerMode actions that would post a new state and re-render.
     */
    public boolean suppressSelectionEvents = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_join);
        // Pads the root view by the system bar insets, which edge-to-edge drawing would otherwise
        // let content slide under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize progress dialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Confirming your joining...");
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Get match details from intent
        Intent intent = getIntent();
        eventId = intent.getIntExtra("id", -1);
        gameType = intent.getIntExtra("gametype", -1);
        detailsButton= findViewById(R.id.detailsbtn);
        confirmedLayout = findViewById(R.id.player_layout);
        inputsLayout = findViewById(R.id.input_fields);
        detailsLayout= findViewById(R.id.details_loading_layout);
        summaryLayout = findViewById(R.id.summary_layout);
        joinButton= findViewById(R.id.join_now);
        titleText = findViewById(R.id.title);
        dateTimeText = findViewById(R.id.datetime);
        prizeText = findViewById(R.id.win_prize);
        entryFeeText = findViewById(R.id.entry_fee);
        playerOneInput = findViewById(R.id.player_one_entry);
        playerTwoInput= findViewById(R.id.player_two_entry);
        playerThreeInput = findViewById(R.id.player_three_entry);
        playerFourInput = findViewById(R.id.player_four_entry);
        confirmedPlayerOneText = findViewById(R.id.player_one_text);
        confirmedPlayerTwoText = findViewById(R.id.player_two_text);
        confirmedPlayerThreeText = findViewById(R.id.player_three_text);
        confirmedPlayerFourText = findViewById(R.id.player_four_text);
        playerCountGroup = findViewById(R.id.chipGroup);
        playerOneChip = findViewById(R.id.chipOnePlayer);
        playerTwoChip = findViewById(R.id.chipTwoPlayer);
        playerFourChip = findViewById(R.id.chipFourPlayer);
        payButton = findViewById(R.id.pay_now);
        // setMatchInfo runs before the observer is attached and before the loadMatch action below,
        // so the view model knows which event it is loading.
        viewModel = new ViewModelProvider(this).get(JoinViewModel.class);
        viewModel.setMatchInfo(eventId, gameType);
        // With this activity as lifecycle owner, renderState runs for each new state while the
        // screen is started.
        viewModel.getState().observe(this, this::renderState);

        playerCountGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup group, int checkedId) {
                if (suppressSelectionEvents) {
                    return;
                }
                // Chip ids map to player counts 1, 2 and 4; any other id, such as View.NO_ID when
                // nothing is checked, sends no action.
                if (checkedId == playerOneChip.getId()) {
                    viewModel.handleAction(JoinAction.selectPlayerMode(1));
                } else if (checkedId == playerTwoChip.getId()) {
                    viewModel.handleAction(JoinAction.selectPlayerMode(2));
                } else if (checkedId == playerFourChip.getId()) {
                    viewModel.handleAction(JoinAction.selectPlayerMode(4));
                }
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old field errors are cleared first; if validation fails with the required-field
                // message, validateRequiredFields puts errors back only on fields that are still
                // empty.
                clearFieldErrors();
                // All four trimmed entries are sent, hidden fields included; the view model
                // decides how many it uses.
                viewModel.handleAction(JoinAction.validatePlayers(collectPlayerNames()));
            }
        });
        detailsButton.setOnClickListener(this::onDetailsClicked);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paying sends the names read from the input fields again, not the confirmed list
                // shown in the labels.
                viewModel.handleAction(JoinAction.confirmAndPay(collectPlayerNames()));
            }
        });
        // Sent last, once the observer and all listeners are in place.
        viewModel.handleAction(JoinAction.loadMatch());
    }
    public final void renderState(LobbyState state) {
        detailsLayout.setVisibility(state.isLoadingMatch() ? View.VISIBLE : View.GONE);
        summaryLayout.setVisibility(state.isMatchLoaded() ? View.VISIBLE : View.GONE);
        if (state.isMatchLoaded()) {
            titleText.setText(state.getTitle());
            dateTimeText.setText(state.getDateTime());
            // Values are joined straight onto the label, so a win prize of 500 shows "Win Prize:
            // 500TK".
            prizeText.setText("Win Prize: " + state.getWinPrize() + "TK");
            entryFeeText.setText("Entry Fee: " + state.getTotalEntryFee() + "TK");
        }
        updateButtons(state);
        updateInputVisibility(state.getSelectedPlayer());
        updatePlayerSlots(state);
        // Runs after updateButtons, so its rule for the pay button's enabled state is the one that
        // holds.
        updateLoadingState(state);
        // Runs last, so a navigation or finish happens after the widgets reflect this state.
        handleNavigationAndErrors(state);
    }
    public final void updateButtons(LobbyState state) {
        playerOneChip.setVisibility(state.isSoloVisible() ? View.VISIBLE : View.GONE);
        playerTwoChip.setVisibility(state.isDuoVisible() ? View.VISIBLE : View.GONE);
        playerFourChip.setVisibility(state.isSquadVisible() ? View.VISIBLE : View.GONE);
        // Ignore chip callbacks caused by setting the selection here
        suppressSelectionEvents = true;
        // A count of 1, 2 or 4 checks the matching chip; any other value, such as 0 or 3, clears
        // the selection.
        if (state.getSelectedPlayer() == 1) {
            playerOneChip.setChecked(true);
        } else if (state.getSelectedPlayer() == 2) {
            playerTwoChip.setChecked(true);
        } else if (state.getSelectedPlayer() == 4) {
            playerFourChip.setChecked(true);
        } else {
            playerCountGroup.clearCheck();
        }
        suppressSelectionEvents = false;
        // When the match is full, both buttons are disabled, show "MATCH IS FULL", and the details
        // button is hidden.
        if (state.isMatchFull()) {
            joinButton.setText("MATCH IS FULL");
            payButton.setText("MATCH IS FULL");
            payButton.setEnabled(false);
            detailsButton.setVisibility(View.GONE);
            joinButton.setEnabled(false);
        } else {
            joinButton.setText("Join Now!");
            payButton.setText("Confirm and Pay");
            detailsButton.setVisibility(View.VISIBLE);
            joinButton.setEnabled(true);
        }
    }
    private void onDetailsClicked(View v) {
        // Only sends editPlayers; leaving confirm mode happens when the view model posts the next
        // state.
        viewModel.handleAction(JoinAction.editPlayers());
    }
    public final void updatePlayerSlots(LobbyState state) {
        // Confirm mode swaps the editable form (inputs, chips, join button) for the read-only
        // player labels.
        confirmedLayout.setVisibility(state.isConfirmMode() ? View.VISIBLE : View.GONE);
        inputsLayout.setVisibility(state.isConfirmMode() ? View.GONE : View.VISIBLE);
        playerCountGroup.setVisibility(state.isConfirmMode() ? View.GONE : View.VISIBLE);
        joinButton.setVisibility(state.isConfirmMode() ? View.GONE : View.VISIBLE);
        java.util.List<String> confirmedPlayers = state.getConfirmedPlayers();
        // Label visibility follows the same rule as updateInputVisibility: a count of 2 shows
        // labels one and two, and 4 shows all four.
        bindPlayerLabel(confirmedPlayerOneText, confirmedPlayers, 0, state.getSelectedPlayer() >= 1);
        bindPlayerLabel(confirmedPlayerTwoText, confirmedPlayers, 1, state.getSelectedPlayer() >= 2);
        bindPlayerLabel(confirmedPlayerThreeText, confirmedPlayers, 2, state.getSelectedPlayer() == 4);
        bindPlayerLabel(confirmedPlayerFourText, confirmedPlayers, 3, state.getSelectedPlayer() == 4);
    }
    public final void updateLoadingState(LobbyState state) {
        // Pay stays disabled while a submission runs or the match is full.
        payButton.setEnabled(!state.isSubmitting() && !state.isMatchFull());
        if (state.isSubmitting()) {
            // The isShowing checks keep repeated states from showing or dismissing the dialog
            // twice.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    public final void handleNavigationAndErrors(LobbyState state) {
        // A navigation event takes priority, so a state carrying both is handled as a navigation
        // and its error is ignored.
        JoinSuccessDetails navigationEvent = state.getNavigationEvent();
        if (navigationEvent != null) {
            // The event is acknowledged before navigateToConfirmed starts the next screen and
            // finishes this one.
            viewModel.consumeEvent();
            navigateToConfirmed(navigationEvent);
        } else if (state.getErrorMessage() != null) {
            // This flag is taken from the state before consumeEvent is called. The screen closes
            // once the error has been handled: when its dialog is dismissed.
            boolean finishScreen = state.isFinishScreen();
            AlertDialog dialog = null;
            // This exact message gets inline field errors instead of a dialog; dialog then stays
            // null, so a set finish flag closes the screen at once.
            if ("This field is required".equals(state.getErrorMessage())) {
                validateRequiredFields();
            } else {
                dialog = showErrorDialog(state.getErrorTitle(),
                        state.getErrorMessage(),
                        state.getErrorIcon() != null ? state.getErrorIcon() : "⚠️");
            }
            viewModel.consumeEvent();
            // With a dialog, finishing waits for its dismissal; with no dialog, the screen
            // finishes straight away; if the flag is false, the screen stays.
            if (finishScreen && dialog != null) {
                dialog.setOnDismissListener(d -> finish());
            } else if (finishScreen) {
                finish();
            }
        }
    }
    public final void navigateToConfirmed(JoinSuccessDetails event) {
        // The toast is shown before finish(), so the message still appears while the next screen
        // opens.
        Toast.makeText(this, "Successfully Joined", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, ConfirmedBookingDisplay.class);
        intent.putStringArrayListExtra("playerList", event.getPlayerList());
        intent.putExtra("title", event.getTitle());
        intent.putExtra("win", event.getWin());
        intent.putExtra("time", event.getTime());
        intent.putExtra("link", event.getLink());
        intent.putExtra("totalentry", event.getTotalEntry());
        intent.putExtra("group", event.getGroup());
        startActivity(intent);
        // Finishing after startActivity keeps Back on the confirmation screen from returning here.
        finish();
    }
    /**
     * Example: selected 2 shows inputs one and two and hides three and four; 0 hides all four.
     */
    public final void updateInputVisibility(int selected) {
        playerOneInput.setVisibility(selected >= 1 ? View.VISIBLE : View.GONE);
        playerTwoInput.setVisibility(selected >= 2 ? View.VISIBLE : View.GONE);
        playerThreeInput.setVisibility(selected == 4 ? View.VISIBLE : View.GONE);
        playerFourInput.setVisibility(selected == 4 ? View.VISIBLE : View.GONE);
    }
    @Override
    public void onDestroy() {
        // Dismisses a dialog still on screen before the activity's window goes away.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Same dialog with the default icon; the returned dialog is discarded.
     */
    public final void showError(String title, String message) {
        showErrorDialog(title, message, "⚠️");
    }
    /**
     * Visibility is always applied, but an index at or past the list size leaves the old text;
     * with two confirmed names, index 2 keeps whatever it showed before.
     */
    public final void bindPlayerLabel(TextView textView, java.util.List<String> confirmedPlayers, int index, boolean visible) {
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (index < confirmedPlayers.size()) {
            textView.setText("Player " + (index + 1) + ": " + confirmedPlayers.get(index));
        }
    }
    public final void clearFieldErrors() {
        playerOneInput.setError(null);
        playerTwoInput.setError(null);
        playerThreeInput.setError(null);
        playerFourInput.setError(null);
    }
    /**
     * Always returns exactly four entries in slot order, with "" for a blank field.
     */
    public final ArrayList<String> collectPlayerNames() {
        ArrayList<String> players = new ArrayList<>();
        players.add(playerOneInput.getText().toString().trim());
        players.add(playerTwoInput.getText().toString().trim());
        players.add(playerThreeInput.getText().toString().trim());
        players.add(playerFourInput.getText().toString().trim());
        return players;
    }
    /**
     * Checks only visible fields, so it relies on updateInputVisibility having already hidden the
     * unused slots.
     */
    public final void validateRequiredFields() {
        if (playerOneInput.getVisibility() == View.VISIBLE && playerOneInput.getText().toString().trim().isEmpty()) {
            playerOneInput.setError("This field is required");
        }
        if (playerTwoInput.getVisibility() == View.VISIBLE && playerTwoInput.getText().toString().trim().isEmpty()) {
            playerTwoInput.setError("This field is required");
        }
        if (playerThreeInput.getVisibility() == View.VISIBLE && playerThreeInput.getText().toString().trim().isEmpty()) {
            playerThreeInput.setError("This field is required");
        }
        if (playerFourInput.getVisibility() == View.VISIBLE && playerFourInput.getText().toString().trim().isEmpty()) {
            playerFourInput.setError("This field is required");
        }
    }
    /**
     * Builds the dialog from a custom layout with its own dismiss button and shows it before
     * returning it, so callers can attach a dismiss listener.
     */
    public final AlertDialog showErrorDialog(String title, String message, String iconEmoji) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.custom_error_dialog, null);
        TextView titleView = dialogView.findViewById(R.id.error_title);
        TextView messageView = dialogView.findViewById(R.id.error_message);
        TextView iconView = dialogView.findViewById(R.id.error_icon);
        Button dismissButton = dialogView.findViewById(R.id.error_dismiss_button);
        titleView.setText(title);
        messageView.setText(message);
        iconView.setText(iconEmoji);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();
        // The lambda can use dialog because the local is assigned once, before the listener runs.
        dismissButton.setOnClickListener(v -> dialog.dismiss());
        if (dialog.getWindow() != null) {
            // A transparent window background lets the custom layout's own background define the
            // dialog's shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        return dialog;
    }
}
