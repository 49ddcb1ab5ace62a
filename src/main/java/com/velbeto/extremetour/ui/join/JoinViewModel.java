/*
 * Runs the join-match screen: the UI sends JoinAction commands to handleAction, which dispatches
 * them to loading, team-size selection, name validation, editing or payment. Each step derives a
 * new LobbyState from the current one and publishes it through a single LiveData. Loading fetches
 * match details from JoinRepository and turns the spots left and the match type into the allowed
 * team sizes. Validation moves the screen into confirm mode, and confirmAndPay submits the names
 * and publishes a navigation event. The loading and submitting flags stop duplicate requests, and
 * setMatchInfo must run before a load.
 */
package com.velbeto.extremetour.ui.join;

import app.api.JoinRepository;
import app.lobby.JoinSuccessDetails;
import app.lobby.LobbyState;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JoinViewModel extends AndroidViewModel {

    public final JoinRepository repository;
    /**
     * Begins at LobbyState.initial(), and every step replaces it through setValue, which LiveData
     * allows only on the main thread.
     */
    public final MutableLiveData<LobbyState> state = new MutableLiveData<>(LobbyState.initial());

    public JoinViewModel(@NonNull Application application) {
        super(application);
        this.repository = new JoinRepository(application);
    }

    /**
     * These -1 defaults fail the check in loadMatch, which needs a positive matchId and a
     * non-negative gameType, so setMatchInfo has to be called first.
     */
    public int matchId = -1;
    public int gameType = -1;
    public boolean loading = false;

    @Override
    public void onCleared() {
        repository.refreshAll();
        super.onCleared();
    }

    /**
     * Set while a join request is in flight so that repeated pay taps send only one request; both
     * callbacks clear it.
     */
    public boolean submitting = false;
    /**
     * Kept from the last successful load so the success payload can use it; it is still null if
     * payment happens before any load succeeds.
     */
    public JoinRepository.SingleMatchDetails matchDetails;

    public void setMatchInfo(int matchId, int gameType) {
        this.matchId = matchId;
        this.gameType = gameType;
    }

    public LiveData<LobbyState> getState() {
        return state;
    }

    /**
     * Called once the UI has shown an error, so that observers do not show it again.
     */
    public void consumeEvent() {
        state.setValue(currentState().clearError());
    }

    public void handleAction(JoinAction action) {
        if (action == null) {
            return;
        }

        switch (action.getType()) {
            case LOAD_MATCH:
                loadMatch();
                break;
            case SELECT_PLAYER_MODE:
                selectPlayerMode(action.getPlayerMode());
                break;
            case VALIDATE_PLAYERS:
                validatePlayers(action.getPlayerNames());
                break;
            case EDIT_PLAYERS:
                // Goes back from confirm mode to name entry without any network call.
                state.setValue(currentState().exitConfirmMode());
                break;
            case CONFIRM_AND_PAY:
                confirmAndPay(action.getPlayerNames());
                break;
        }
    }

    public final void loadMatch() {
        // While a load is in flight or after one has succeeded, further load requests are
        // ignored; a failed load lets the next request try again.
        if (loading) {
            return;
        }
        if (matchId <= 0 || gameType < 0) {
            state.setValue(currentState().showFinalError("Invalid Match", "Match details are invalid.", "❌"));
            return;
        }

        loading = true;
        state.setValue(currentState().setLoading(true));

        repository.fetchMatch(matchId, gameType,
                new JoinRepository.JoinCallback<JoinRepository.SingleMatchDetails>() {
                    @Override
                    public void onSuccess(JoinRepository.SingleMatchDetails value) {
                        // Stored before the state is published so that confirmAndPay can read it
                        // later.
                        matchDetails = value;
                        state.setValue(mapDetails(value));
                    }

                    @Override
                    public void onError(JoinRepository.JoinError error) {
                        loading = false;
                        // The error decides whether the final-error screen or an ordinary error is
                        // shown.
                        if (error.isFinishScreen()) {
                            state.setValue(currentState().showFinalError(
                                    error.getTitle(),
                                    error.getMessage(),
                                    error.getIcon()
                            ));
                        } else {
                            state.setValue(currentState().showError(
                                    error.getTitle(),
                                    error.getMessage(),
                                    error.getIcon()
                            ));
                        }
                    }
                });
    }

    /**
     * Turns match details into the loaded state: the date and time are joined with ", ", and the
     * match type together with the spots left decide which team sizes are offered. Types are
     * compared case-insensitively.
     */
    public final LobbyState mapDetails(JoinRepository.SingleMatchDetails details) {
        boolean soloAllowed = false;
        boolean duoAllowed = false;
        boolean squadAllowed = false;
        // Starts as true, so an unrecognised match type offers no team size and reads as full.
        boolean matchFull = true;

        int spots = details.getSpotsLeft();
        String type = details.getMatchType();

        // Team sizes are offered only when the remaining spots can hold them.
        if ("solo".equalsIgnoreCase(type)) {
            soloAllowed = spots >= 1;
            matchFull = spots < 1;
        } else if ("duo".equalsIgnoreCase(type)) {
            // For a duo match, one spot offers solo only and two or more offer solo and duo; zero
            // offers nothing and marks the match full.
            if (spots == 1) {
                soloAllowed = true;
            } else if (spots >= 1) {
                soloAllowed = true;
                duoAllowed = true;
            }
            matchFull = spots < 1;
        } else if ("squad".equalsIgnoreCase(type)) {
            // For example, a squad match with 3 spots left offers solo and duo but not squad, and
            // it is not full.
            if (spots == 1) {
                soloAllowed = true;
            } else if (spots == 2 || spots == 3) {
                soloAllowed = true;
                duoAllowed = true;
            } else if (spots >= 4) {
                soloAllowed = true;
                duoAllowed = true;
                squadAllowed = true;
            }
            matchFull = spots < 1;
        }

        // Defaults to the smallest allowed size; it stays 0 when the match is full or nothing is
        // allowed, and validatePlayers then rejects it.
        int selectedPlayer = 0;
        if (!matchFull) {
            if (soloAllowed) {
                selectedPlayer = 1;
            } else if (duoAllowed) {
                selectedPlayer = 2;
            } else if (squadAllowed) {
                selectedPlayer = 4;
            }
        }

        return currentState().loaded(
                details.getTitle(),
                details.getDate() + ", " + details.getTime(),
                details.getWinPrize(),
                details.getEntryFee(),
                selectedPlayer,
                soloAllowed,
                duoAllowed,
                squadAllowed,
                matchFull
        );
    }

    public final void selectPlayerMode(int mode) {
        // Only 1, 2 and 4 are team sizes; any other value leaves the state unchanged.
        if (mode != 1 && mode != 2 && mode != 4) {
            return;
        }
        state.setValue(currentState().setSelectedPlayer(mode));
    }

    public final void validatePlayers(List<String> playerNames) {
        LobbyState current = currentState();
        int selected = current.getSelectedPlayer();
        // A selection of 0, left by a full match, lands here.
        if (selected != 1 && selected != 2 && selected != 4) {
            state.setValue(current.showError("Selection Required",
                    "Please choose a valid option to continue.", "⚠️"));
            return;
        }

        if (!hasValidNames(playerNames, selected)) {
            state.setValue(current.showError("Validation Error",
                    "This field is required", "⚠️"));
            return;
        }

        // Only the first selected names are kept, trimmed, for confirm mode.
        state.setValue(current.enterConfirmMode(trimNames(playerNames, selected)));
    }

    /**
     * Requires at least count entries, with the first count non-null and not blank; later entries
     * are ignored. For example, ["Ana", " "] fails for count 2 and passes for count 1.
     */
    public final boolean hasValidNames(List<String> playerNames, int count) {
        if (playerNames == null || playerNames.size() < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            String value = playerNames.get(i);
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects hasValidNames to have passed first, because a null entry within the first count
     * would throw. The loop also stops at the end of the list.
     */
    public final List<String> trimNames(List<String> playerNames, int count) {
        List<String> trimmed = new ArrayList<>();
        if (playerNames == null) {
            return trimmed;
        }
        for (int i = 0; i < count && i < playerNames.size(); i++) {
            trimmed.add(playerNames.get(i).trim());
        }
        return trimmed;
    }

    public final void confirmAndPay(List<String> playerNames) {
        if (submitting) {
            return;
        }
        LobbyState current = currentState();
        // The team size comes from the state, not from the action, so it matches what the user
        // selected.
        int count = current.getSelectedPlayer();
        if (!hasValidNames(playerNames, count)) {
            state.setValue(current.showError("Validation Error",
                    "This field is required", "⚠️"));
            return;
        }

        submitting = true;
        state.setValue(current.setSubmitting(true));

        // Sends the first count names, trimmed: inputs hidden after a smaller team was chosen
        // keep their text but are not paid for.
        List<String> names = trimNames(playerNames, count);
        repository.joinMatch(matchId, names,
                new JoinRepository.JoinCallback<JoinRepository.PlayerListResult>() {
                    @Override
                    public void onSuccess(JoinRepository.PlayerListResult value) {
                        submitting = false;
                        // The state is read again here because it may have changed while the
                        // request was running.
                        LobbyState current = currentState();
                        // When no details were loaded, fields fall back to empty strings and a
                        // prize of "0". The fee is the total stored in the state.
                        JoinSuccessDetails detailsPayload = new JoinSuccessDetails(
                                value.getPlayerList(),
                                matchDetails != null ? matchDetails.getTitle() : "",
                                matchDetails != null ? String.valueOf(matchDetails.getWinPrize()) : "0",
                                matchDetails != null ? (matchDetails.getDate() + " at " + matchDetails.getTime()) : "",
                                matchDetails != null ? matchDetails.getWhatsAppLink() : "",
                                String.valueOf(current.getTotalEntryFee()),
                                matchDetails != null ? matchDetails.getWhatsAppLink() : ""
                        );
                        state.setValue(currentState().withNavigationEvent(detailsPayload));
                    }

                    @Override
                    public void onError(JoinRepository.JoinError error) {
                        // Clearing the flag lets the user try to pay again after the error.
                        submitting = false;
                        state.setValue(currentState().showError(
                                error.getTitle(),
                                error.getMessage(),
                                error.getIcon()
                        ));
                    }
                });
    }

    /**
     * Drops null and blank entries and trims the rest, so positions shift, unlike trimNames. A
     * null list gives an empty, immutable list.
     */
    public final List<String> cleanNames(List<String> playerNames) {
        if (playerNames == null) {
            return Collections.emptyList();
        }
        List<String> cleaned = new ArrayList<>();
        for (String value : playerNames) {
            if (value != null && !value.trim().isEmpty()) {
                cleaned.add(value.trim());
            }
        }
        return cleaned;
    }

    /**
     * Falls back to the initial state whenever the LiveData holds null, so callers never get null.
     */
    public final LobbyState currentState() {
        LobbyState current = state.getValue();
        return current != null ? current : LobbyState.initial();
    }
}
