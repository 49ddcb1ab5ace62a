/*
 * Handles the answer to one loadMatches request and carries whether it was an append and where to
 * scroll afterwards. On success it parses the matches array and either fills or extends the
 * adapter's list. In every success path, errors included, it restores the activity's loading
 * state, stops the refresh spinner and restarts polling. A 401 makes the activity renew the
 * session, and a LoginRetryCallback then repeats this same load.
 */
package com.velbeto.extremetour.Activity;

import app.model.Match;

import app.api.AuthorizedApiClient;

import app.data.SessionManager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchLoadCallback implements AuthorizedApiClient.ResponseCallback {

    public final MatchActivity activity;
    public final boolean isPagination;
    /**
     * Kept so that LoginRetryCallback can repeat the same request after a session renewal.
     */
    public final int restoreScrollPosition;

    public MatchLoadCallback(final MatchActivity activity, final boolean isPagination,
                             final int restoreScrollPosition) {
        this.activity = activity;
        this.isPagination = isPagination;
        this.restoreScrollPosition = restoreScrollPosition;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            JSONArray matchesArray = response.getJSONArray("matches");

            // An empty page marks the end of the data, and a first load also clears the list; the
            // return still runs the finally block below.
            if (matchesArray.length() == 0) {
                activity.endReached = true;
                if (!isPagination) {
                    activity.adapter.setInitialMatches(new ArrayList<>());
                    Toast.makeText(activity, "No matches available.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "No more matches to load.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            List<Match> newMatches = new ArrayList<>();
            // An append rebuilds the whole list from the current rows followed by the new page, so
            // 20 shown plus 20 fetched gives 40.
            if (isPagination) newMatches.addAll(activity.adapter.getCurrentMatches());

            for (int i = 0; i < matchesArray.length(); i++) {
                newMatches.add(Match.fromJson(matchesArray.getJSONObject(i)));
            }

            if (!activity.initialDataLoaded) {
                activity.adapter.setInitialMatches(newMatches);
                activity.initialDataLoaded = true;
            } else {
                activity.adapter.setMatches(newMatches);
            }

            if (!isPagination && restoreScrollPosition > 0) {
                // Posted to the main looper so the scroll runs after the adapter has taken the new
                // list.
                new Handler(Looper.getMainLooper()).post(() -> scrollToPosition(restoreScrollPosition));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error parsing data", Toast.LENGTH_SHORT).show();
        } finally {
            activity.loading = false;
            activity.refreshing = false;
            activity.loadingLayout.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.VISIBLE);

            // Only full loads fade in, so an append does not flash rows that are already on
            // screen.
            if (!isPagination) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                activity.recyclerView.startAnimation(fadeIn);
            }

            activity.stopRefreshAnimation();
            activity.startPolling();
        }
    }

    @Override
    public void onFailure(int statusCode, String responseBody, Throwable error) {
        activity.loading = false;
        activity.refreshing = false;
        activity.loadingLayout.setVisibility(View.GONE);
        activity.recyclerView.setVisibility(View.VISIBLE);
        activity.stopRefreshAnimation();

        SessionManager.SessionCallback sessionCallback = new LoginRetryCallback(this);
        // On a 401 the activity renews the session, and on success the retry callback reloads with
        // the same flags.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            activity.ensureSession(sessionCallback);
        } else {
            Log.e("MatchActivity", "Error loading matches: " + (error != null ? error.getMessage() : responseBody));
            Toast.makeText(this.activity, "Error loading matches", Toast.LENGTH_SHORT).show();
        }
    }

    private void scrollToPosition(int position) {
        if (activity.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) activity.recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }
}
