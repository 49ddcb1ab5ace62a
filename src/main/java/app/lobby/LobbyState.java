/*
 * Holds an immutable snapshot of a lobby screen: loading flags, match details, fee totals, which
 * team modes show, the confirmed player names, error text and a navigation payload. Each
 * transition method builds a new instance through copy, changing a few fields and carrying the
 * rest over. Every transition except showError and showFinalError resets the error fields,
 * finishScreen and navigationEvent, so an error or navigation payload lasts only until the next
 * transition. A typical path is initial, then loaded, then setSelectedPlayer and enterConfirmMode,
 * then setSubmitting, and finally withNavigationEvent or one of the error methods.
 */
package app.lobby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LobbyState {
    public final boolean loading;
    public final boolean loaded;
    public final boolean confirmMode;
    public final boolean submitting;
    public final String title;
    public final String dateTime;
    public final int winPrize;
    public final int entryFee;
    /**
     * Holds a player count, not an index: loaded and setSelectedPlayer both store their count
     * argument here.
     */
    public final int selectedPlayer;
    /**
     * Derived as entryFee times the player count, using plain int multiplication, so a product
     * above Integer.MAX_VALUE wraps. For example, a fee of 50 with 3 players gives 150.
     */
    public final int totalEntryFee;
    public final boolean soloVisible;
    public final boolean duoVisible;
    public final boolean squadVisible;
    public final boolean matchFull;
    /**
     * Stays empty outside confirm mode. exitConfirmMode, loaded and setSelectedPlayer all reset it
     * to an empty list.
     */
    public final List<String> confirmedPlayers;
    public final String errorTitle;
    public final String errorMessage;
    public final String errorIcon;
    /**
     * Only showFinalError sets this to true. Every other transition writes false.
     */
    public final boolean finishScreen;
    /**
     * Only withNavigationEvent sets this, and every other transition writes null. A reader sees a
     * given event only until the next state change.
     */
    public final JoinSuccessDetails navigationEvent;

    public LobbyState(
            boolean loading,
            boolean loaded,
            boolean confirmMode,
            boolean submitting,
            String title,
            String dateTime,
            int winPrize,
            int entryFee,
            int selectedPlayer,
            int totalEntryFee,
            boolean soloVisible,
            boolean duoVisible,
            boolean squadVisible,
            boolean matchFull,
            List<String> confirmedPlayers,
            String errorTitle,
            String errorMessage,
            String errorIcon,
            boolean finishScreen,
            JoinSuccessDetails navigationEvent
    ) {
        this.loading = loading;
        this.loaded = loaded;
        this.confirmMode = confirmMode;
        this.submitting = submitting;
        this.title = title;
        this.dateTime = dateTime;
        this.winPrize = winPrize;
        this.entryFee = entryFee;
        this.selectedPlayer = selectedPlayer;
        this.totalEntryFee = totalEntryFee;
        this.soloVisible = soloVisible;
        this.duoVisible = duoVisible;
        this.squadVisible = squadVisible;
        this.matchFull = matchFull;
        // Copies the caller's list, so later changes to that list do not leak into this state. The
        // copy is unmodifiable, so calling add on it throws UnsupportedOperationException. A null
        // argument becomes an empty list, which means readers never see null here.
        this.confirmedPlayers = confirmedPlayers == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(confirmedPlayers));
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
        this.errorIcon = errorIcon;
        this.finishScreen = finishScreen;
        this.navigationEvent = navigationEvent;
    }

    /**
     * Starts with loading set and nothing loaded. The title and dateTime begin as empty strings,
     * while the error fields begin as null.
     */
    public static LobbyState initial() {
        return new LobbyState(
                true,
                false,
                false,
                false,
                "",
                "",
                0,
                0,
                0,
                0,
                false,
                false,
                false,
                false,
                Collections.emptyList(),
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Besides the three error fields, this also resets finishScreen and navigationEvent. It leaves
     * the loading, confirm and submitting flags as they are.
     */
    public LobbyState clearError() {
        return copy(
                loading,
                loaded,
                confirmMode,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Every transition goes through here into the constructor, so the player list is copied again
     * on each change. Arguments are positional and many share a type, so swapping two booleans or
     * two ints still compiles.
     */
    public final LobbyState copy(
            boolean loading,
            boolean loaded,
            boolean confirmMode,
            boolean submitting,
            String title,
            String dateTime,
            int winPrize,
            int entryFee,
            int selectedPlayer,
            int totalEntryFee,
            boolean soloVisible,
            boolean duoVisible,
            boolean squadVisible,
            boolean matchFull,
            List<String> confirmedPlayers,
            String errorTitle,
            String errorMessage,
            String errorIcon,
            boolean finishScreen,
            JoinSuccessDetails navigationEvent
    ) {
        return new LobbyState(
                loading,
                loaded,
                confirmMode,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                errorTitle,
                errorMessage,
                errorIcon,
                finishScreen,
                navigationEvent
        );
    }

    public int getEntryFee() {
        return entryFee;
    }

    public int getSelectedPlayer() {
        return selectedPlayer;
    }

    public int getTotalEntryFee() {
        return totalEntryFee;
    }

    public int getWinPrize() {
        return winPrize;
    }

    public List<String> getConfirmedPlayers() {
        return confirmedPlayers;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getErrorIcon() {
        return errorIcon;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public JoinSuccessDetails getNavigationEvent() {
        return navigationEvent;
    }

    public String getTitle() {
        return title;
    }

    public boolean isConfirmMode() {
        return confirmMode;
    }

    public boolean isDuoVisible() {
        return duoVisible;
    }

    /**
     * Reads the loading field. isMatchLoaded below reads the separate loaded field; both are false
     * after showFinalError on a match that never loaded.
     */
    public boolean isLoadingMatch() {
        return loading;
    }

    public boolean isMatchFull() {
        return matchFull;
    }

    public boolean isMatchLoaded() {
        return loaded;
    }

    public boolean isSoloVisible() {
        return soloVisible;
    }

    public boolean isSquadVisible() {
        return squadVisible;
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public boolean isFinishScreen() {
        return finishScreen;
    }

    /**
     * Turns on confirm mode and stores a copy of the given names. It clears any error but leaves
     * submitting and the selected count as they were.
     */
    public LobbyState enterConfirmMode(List<String> players) {
        return copy(
                loading,
                loaded,
                true,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                players,
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Leaves confirm mode and empties the player list. The selected count and totalEntryFee are
     * kept, so the user returns to the same selection.
     */
    public LobbyState exitConfirmMode() {
        return copy(
                loading,
                loaded,
                false,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                Collections.emptyList(),
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * The title parameter shadows the field. this.title keeps the match title, while the argument
     * goes into errorTitle. Submitting is forced to false and loading is kept, so the screen stays
     * where it was with the error shown on top.
     */
    public LobbyState showError(String title, String message, String icon) {
        return copy(
                loading,
                loaded,
                confirmMode,
                false,
                this.title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                title,
                message,
                icon,
                false,
                null
        );
    }

    /**
     * Unlike showError, this also sets loading to false and finishScreen to true. The match data
     * and confirmed players are carried over.
     */
    public LobbyState showFinalError(String title, String message, String icon) {
        return copy(
                false,
                loaded,
                confirmMode,
                false,
                this.title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                title,
                message,
                icon,
                true,
                null
        );
    }

    /**
     * Changing the loading flag through this method also resets any pending error and navigation
     * event.
     */
    public LobbyState setLoading(boolean loading) {
        return copy(
                loading,
                loaded,
                confirmMode,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Fills in the match data, ends loading and resets confirm mode, submitting and the player
     * list. The total uses Math.max(count, 1), so a count of 0 still charges one entry. With a fee
     * of 20, a count of 0 gives 20 and a count of 4 gives 80.
     */
    public LobbyState loaded(
            String title,
            String dateTime,
            int winPrize,
            int entryFee,
            int selectedPlayerCount,
            boolean solo,
            boolean duo,
            boolean squad,
            boolean full
    ) {
        return copy(
                false,
                true,
                false,
                false,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayerCount,
                entryFee * Math.max(selectedPlayerCount, 1),
                solo,
                duo,
                squad,
                full,
                Collections.emptyList(),
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Ends submitting and stores the event while keeping confirm mode and the player list. The
     * next transition replaces the event with null.
     */
    public LobbyState withNavigationEvent(JoinSuccessDetails event) {
        return copy(
                loading,
                loaded,
                confirmMode,
                false,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                null,
                null,
                null,
                false,
                event
        );
    }

    /**
     * Sets the count and recomputes the total as entryFee times playerCount, with no clamping. A
     * count of 0 gives a total of 0 here, unlike loaded. It also leaves confirm mode and empties
     * the confirmed list, so any earlier confirmation must be redone.
     */
    public LobbyState setSelectedPlayer(int playerCount) {
        return copy(
                loading,
                loaded,
                false,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                playerCount,
                entryFee * playerCount,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                Collections.emptyList(),
                null,
                null,
                null,
                false,
                null
        );
    }

    /**
     * Sets only the submitting flag, but like most transitions it also resets the error fields,
     * finishScreen and navigationEvent.
     */
    public LobbyState setSubmitting(boolean submitting) {
        return copy(
                loading,
                loaded,
                confirmMode,
                submitting,
                title,
                dateTime,
                winPrize,
                entryFee,
                selectedPlayer,
                totalEntryFee,
                soloVisible,
                duoVisible,
                squadVisible,
                matchFull,
                confirmedPlayers,
                null,
                null,
                null,
                false,
                null
        );
    }
}
