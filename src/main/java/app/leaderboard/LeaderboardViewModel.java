/*
 * Holds the leaderboard screen state for one selected period and loads entries through the
 * repository. selectPeriod serves a period from the per-period cache when it can; otherwise it
 * publishes a loading state, reads the access token from shared preferences and starts at most one
 * fetch per period, tracked in loadingPeriods. The callbacks fill the cache and publish a result
 * or error only if their period is still the selected one, so a late reply for a period the user
 * has left never overwrites the current view.
 */
package app.leaderboard;

import app.api.LeaderboardRepository;
import app.data.LeaderboardEntry;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velbeto.extremetour.ui.leaderboard.LeaderboardPeriod;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class LeaderboardViewModel extends androidx.lifecycle.AndroidViewModel {

    public static final String PREFS_NAME = "MyAppPrefs";

    public final LeaderboardRepository repository;
    public final SharedPreferences prefs;
    public final MutableLiveData<LeaderboardState> state = new MutableLiveData<>(LeaderboardState.empty());
    /**
     * Entries from successful fetches keyed by period; nothing removes them, so a period that
     * loaded once is served from here on later selections.
     */
    public final Map<LeaderboardPeriod, List<LeaderboardEntry>> usersByPeriod =
            new EnumMap<>(LeaderboardPeriod.class);
    // Periods with a request in flight
    public final java.util.EnumSet<LeaderboardPeriod> loadingPeriods =
            java.util.EnumSet.noneOf(LeaderboardPeriod.class);
    public LeaderboardPeriod selectedPeriod = LeaderboardPeriod.DAILY;

    public LeaderboardViewModel(@NonNull Application application) {
        super(application);
        this.repository = new LeaderboardRepository();
        this.prefs = application.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Starts the first load for DAILY as soon as the view model is created.
        selectPeriod(selectedPeriod);
    }

    public LiveData<LeaderboardState> getState() {
        return state;
    }

    public void clearEventMessage() {
        LeaderboardState current = state.getValue();
        if (current == null) {
            return;
        }
        state.setValue(current.clearMessage());
    }

    public void selectPeriod(LeaderboardPeriod period) {
        if (period == null) {
            return;
        }
        this.selectedPeriod = period;
        List<LeaderboardEntry> cached = usersByPeriod.get(period);
        if (cached != null) {
            // A cache hit publishes the stored list and sends no request.
            state.setValue(LeaderboardState.loaded(period, cached));
            return;
        }

        state.setValue(LeaderboardState.loading(period));
        // A request for this period is already running; its callback will publish the result, so
        // no second request is sent.
        if (loadingPeriods.contains(period)) {
            return;
        }
        String accessToken = prefs.getString("access_token", null);
        // Marked before the call so a repeated selection while waiting hits the check above.
        loadingPeriods.add(period);
        if (cached != null) {
            state.setValue(LeaderboardState.loadingWithUsers(period, cached));
        }
        repository.fetchLeaderboard(period, accessToken, new LeaderboardRepository.LeaderboardCallback() {
            @Override
            public void onSuccess(List<LeaderboardEntry> users) {
                loadingPeriods.remove(period);
                usersByPeriod.put(period, users);
                // Success is always cached, but only shown if the user has not switched periods
                // meanwhile.
                if (period == selectedPeriod) {
                    state.setValue(LeaderboardState.loaded(period, users));
                }
            }

            @Override
            public void onError(LeaderboardRepository.LeaderboardError error) {
                // The in-flight mark is cleared even when the reply is dropped, so reselecting
                // that period later can retry.
                loadingPeriods.remove(period);
                if (period != selectedPeriod) {
                    return;
                }
                // Usually null here, because a cached period never fetches; the state turns null
                // into an empty list beside the error message.
                List<LeaderboardEntry> cached = usersByPeriod.get(period);
                if (error.isAuthRequired()) {
                    state.setValue(LeaderboardState.authError(period, cached, error.getMessage(), error.isSessionExpired()));
                } else {
                    state.setValue(LeaderboardState.withError(period, cached, error.getMessage()));
                }
            }
        });
    }
}
