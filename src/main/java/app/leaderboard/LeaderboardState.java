/*
 * Immutable snapshot of the leaderboard screen: a loading flag, the chosen period, the entries to
 * show, an optional event message and two auth flags. Static factories build each screen
 * situation, and clearMessage derives a reset copy, so callers change the state only by replacing
 * the whole object.
 */
package app.leaderboard;

import app.data.LeaderboardEntry;

import com.velbeto.extremetour.ui.leaderboard.LeaderboardPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LeaderboardState {
    public final boolean isLoading;
    public final LeaderboardPeriod selectedPeriod;
    public final List<LeaderboardEntry> users;
    public final String eventMessage;
    public final boolean authRequired;
    public final boolean sessionExpired;

    public LeaderboardState(
            boolean isLoading,
            LeaderboardPeriod selectedPeriod,
            List<LeaderboardEntry> users,
            String eventMessage,
            boolean authRequired,
            boolean sessionExpired
    ) {
        this.isLoading = isLoading;
        this.selectedPeriod = selectedPeriod;
        // The list is copied and wrapped read-only, so later changes to the caller's list never
        // reach this snapshot; null becomes an empty list, so users is never null.
        this.users = users == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(users));
        this.eventMessage = eventMessage;
        this.authRequired = authRequired;
        this.sessionExpired = sessionExpired;
    }

    /**
     * Starting state before any request: not loading, DAILY selected, no entries and no message.
     */
    public static LeaderboardState empty() {
        return new LeaderboardState(false, LeaderboardPeriod.DAILY, Collections.emptyList(), null, false, false);
    }

    public static LeaderboardState loading(LeaderboardPeriod period) {
        return new LeaderboardState(true, period, Collections.emptyList(), null, false, false);
    }

    /**
     * Loading flag set while still carrying entries, so a list can stay on screen during a fetch.
     */
    public static LeaderboardState loadingWithUsers(LeaderboardPeriod period, List<LeaderboardEntry> users) {
        return new LeaderboardState(true, period, users, null, false, false);
    }

    public static LeaderboardState loaded(LeaderboardPeriod period, List<LeaderboardEntry> users) {
        return new LeaderboardState(false, period, users, null, false, false);
    }

    public static LeaderboardState withError(LeaderboardPeriod period, List<LeaderboardEntry> users, String message) {
        return new LeaderboardState(false, period, users, message, false, false);
    }

    /**
     * authRequired is always true here; sessionExpired tells an expired session apart from a plain
     * missing login.
     */
    public static LeaderboardState authError(
            LeaderboardPeriod period,
            List<LeaderboardEntry> users,
            String message,
            boolean sessionExpired
    ) {
        return new LeaderboardState(false, period, users, message, true, sessionExpired);
    }

    /**
     * Keeps the loading flag, period and users but drops the message and both auth flags together,
     * so a dismissed auth error does not show again.
     */
    public LeaderboardState clearMessage() {
        return new LeaderboardState(isLoading, selectedPeriod, users, null, false, false);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public LeaderboardPeriod getSelectedPeriod() {
        return selectedPeriod;
    }

    public List<LeaderboardEntry> getUsers() {
        return users;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public boolean isSessionExpired() {
        return sessionExpired;
    }
}
