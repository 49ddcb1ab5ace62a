/*
 * Shows a paged, scrollable list of matches for the game type passed in the intent, fetched from
 * the matches endpoint with the stored auth token. The first load and scroll-triggered appends go
 * through loadMatches, whose MatchLoadCallback fills the adapter and resets the screen state. A
 * refresh instead reloads pages 1..n one after another through fetchPages and hands the whole list
 * to showMatches. The fields loading, endReached, refreshing, initialDataLoaded and currentPage
 * are shared with the callbacks and decide when further loads may start. Once rows are visible, a
 * main-thread handler updates the countdowns of visible rows every second until onStop or
 * onDestroy clears it.
 */
package com.velbeto.extremetour.Activity;

import app.model.Match;

import app.api.AuthorizedApiClient;

import app.home.MatchAdapter;

import com.velbeto.extremetour.R;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbeto.extremetour.KFFApplication;
import com.velbeto.extremetour.data.network.ApiEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity {

    public MatchAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayout loadingLayout;
    /**
     * True while a loadMatches request is in flight; the scroll listener starts no append while it
     * is set, and the callbacks clear it.
     */
    public boolean loading = false;
    /**
     * One-based page that loadMatches requests; the scroll listener increments it before each
     * append, and a refresh sets it to the number of pages reloaded.
     */
    public int currentPage = 1;
    public final int pageSize = 20;
    /**
     * Set by MatchLoadCallback when a page comes back empty; it blocks scroll-triggered appends
     * until refresh clears it.
     */
    public boolean endReached = false;
    /**
     * Tells MatchLoadCallback whether to call setInitialMatches for the first data or setMatches
     * afterwards; refresh clears it.
     */
    public boolean initialDataLoaded = false;
    /**
     * Set by refresh and cleared when a load finishes; the refresh button is ignored while it is
     * set.
     */
    public boolean refreshing = false;
    public final AuthorizedApiClient httpClient = new AuthorizedApiClient();
    public TextView titleView;
    public String gameType;
    public ImageView refreshButton;
    public ImageView backButton;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper: updates countdowns only for rows between the first and last visible
     * positions, then reposts itself 1000 ms later, so the loop lasts until the handler's
     * callbacks are removed.
     */
    public final Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int first = lm.findFirstVisibleItemPosition();
                int last = lm.findLastVisibleItemPosition();
                if (adapter != null) adapter.refreshCountdownRange(first, last);
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_match);

        View root = findViewById(R.id.main);
        // Pads the root view by the system bar insets, because edge-to-edge drawing lets content
        // run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        // Used in the request query, the title and the adapter; setupTitle leaves the layout's
        // title as it is when this is null.
        gameType = getIntent().getStringExtra("type");
        loadingLayout = findViewById(R.id.loading_layout);
        titleView = findViewById(R.id.toolbar_title);
        refreshButton = findViewById(R.id.refresh_button);
        backButton = findViewById(R.id.back_button);

        setupTitle();
        // Must run before loadMatches, which changes the recycler view's visibility.
        setupRecyclerView();

        backButton.setOnClickListener(this::onBackClicked);
        refreshButton.setOnClickListener(this::onRefreshClicked);

        loadingLayout.setVisibility(View.VISIBLE);
        // First load of page 1 with no scroll restore; the loading layout stays visible until the
        // callback hides it.
        loadMatches(false, 0);
    }

    /**
     * Get auth token from headers
     */
    public final String getAuthToken() {
        Map<String, String> headers = getAuthHeaders();
        String authHeader = headers.get("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // Drops the 7-character "Bearer " prefix, so "Bearer abc" gives "abc"; a missing or
            // differently prefixed header gives an empty token.
            return authHeader.substring(7);
        }
        return "";
    }

    public final void loadMatches(boolean isPagination, int restoreScrollPosition) {
        loading = true;
        // A full load hides the list behind the loading layout, while an append keeps the current
        // rows on screen.
        if (!isPagination) {
            loadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Without a login no request is sent, and the screen goes back to its idle state.
        if (!isLoggedIn()) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            loading = false;
            loadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (refreshing) stopRefreshAnimation();
            return;
        }

        // Requests currentPage, so an append relies on the scroll listener having incremented it
        // first.
        String url = buildMatchesUrl(currentPage);
        String token = getAuthToken();

        httpClient.getWithToken(ApiEndpoint.GET_MATCHES_NEW, url, token, new MatchLoadCallback(this, isPagination, restoreScrollPosition));
    }

    public final void loadAllPages(int totalPagesToLoad, int restoreScrollPosition) {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // A fresh list is passed along every step of the chain, so pages are added in request
        // order.
        List<Match> allMatches = new ArrayList<>();
        fetchPages(1, totalPagesToLoad, allMatches, restoreScrollPosition);
    }

    /**
     * Fetches one page, appends its matches to the shared list and recurses for the next page from
     * the response handler, so requests run strictly one after another. Login loss, a parse error
     * or a network failure ends the chain early and shows whatever has arrived so far.
     */
    public final void fetchPages(int page, int totalPages, List<Match> accumulatedMatches, int restoreScrollPosition) {
        if (!isLoggedIn()) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            showMatches(accumulatedMatches, restoreScrollPosition);
            return;
        }

        String url = buildMatchesUrl(page);
        String token = getAuthToken();

        httpClient.getWithToken(ApiEndpoint.GET_MATCHES_NEW, url, token, new AuthorizedApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray matchesArray = response.getJSONArray("matches");
                    for (int i = 0; i < matchesArray.length(); i++) {
                        Match match = Match.fromJson(matchesArray.getJSONObject(i));
                        accumulatedMatches.add(match);
                    }

                    // Continues only while pages remain and the last page was not empty:
                    // totalPages 3 fetches 1, 2 and 3 in turn, but an empty page 2 stops there.
                    if (page < totalPages && matchesArray.length() > 0) {
                        fetchPages(page + 1, totalPages, accumulatedMatches, restoreScrollPosition);
                    } else {
                        // Set to totalPages even when the chain stopped early, so the next scroll
                        // append asks for totalPages + 1.
                        currentPage = totalPages;
                        showMatches(accumulatedMatches, restoreScrollPosition);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showMatches(accumulatedMatches, restoreScrollPosition);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                Log.e("MatchActivity", "Error loading page " + page + ": " + (error != null ? error.getMessage() : responseBody));
                showMatches(accumulatedMatches, restoreScrollPosition);
            }
        });
    }

    /**
     * Last step of a refresh: replaces the adapter's content with the given list, clears loading
     * and refreshing, fades the list in, stops the spinner and starts polling.
     */
    public final void showMatches(List<Match> allMatches, int restoreScrollPosition) {
        loading = false;
        refreshing = false;
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setInitialMatches(allMatches);

        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        recyclerView.startAnimation(fadeIn);

        if (restoreScrollPosition > 0) {
            // Scrolls 100 ms later, after the new rows have had time to lay out; a position of 0
            // or -1 is not restored.
            new Handler(Looper.getMainLooper()).postDelayed(() -> scrollToPosition(restoreScrollPosition), 100);
        }

        stopRefreshAnimation();
        startPolling();
    }

    public final void scrollToPosition(int position) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public final void onBackClicked(View v) { finish(); }
    public final void onRefreshClicked(View v) { if (!refreshing) refresh(); }

    public final String buildMatchesUrl(int page) {
        // Query string only; gameType "x" and page 2 give "gametype=x&page=2&limit=20".
        return "gametype=" + gameType + "&page=" + page + "&limit=" + pageSize;
    }

    public final void refresh() {
        refreshing = true;
        startRefreshAnimation();

        int scrollPosition = 0;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            scrollPosition = lm.findFirstVisibleItemPosition();
        }

        // Reloads one page per 20 rows up to the first visible row: position 45 gives 1 + 45/20 =
        // 3 pages, rows 0 to 59. An empty list reports -1, and -1/20 is 0, which gives 1 page.
        int totalPages = 1 + (scrollPosition / pageSize);
        totalPages = Math.max(1, totalPages);
        // Resets the paging state so the reload starts from scratch and appends can resume after
        // it.
        currentPage = 1;
        endReached = false;
        initialDataLoaded = false;

        // The first visible position also becomes the scroll target once all pages are shown.
        loadAllPages(totalPages, scrollPosition);
    }

    public final void setupRecyclerView() {
        recyclerView = findViewById(R.id.match_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(16);
        // Keeps up to 20 recycled views of view type 0 in the pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);

        // No item animations run when the adapter updates rows each second.
        recyclerView.setItemAnimator(null);

        adapter = new MatchAdapter(this, gameType);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        setupScrollListener();
    }

    public final void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger an append, never while a request is running or
                // after an empty page.
                if (dy <= 0 || loading || endReached) return;

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;

                int totalItemCount = lm.getItemCount();
                int lastVisibleItem = lm.findLastVisibleItemPosition();

                // Loads the next page when the last visible row is within 5 of the end; with 20
                // rows, reaching position 15 makes 15 + 5 >= 20 true.
                if (lastVisibleItem + 5 >= totalItemCount) {
                    currentPage++;
                    loadMatches(true, 0);
                }
            }
        });
    }

    public final void setupTitle() {
        if (gameType == null) return;
        String customTitle = getIntent().getStringExtra("toolbar_title");
        // A non-empty toolbar_title extra wins; otherwise the upper-cased game type is shown.
        titleView.setText((customTitle != null && !customTitle.isEmpty()) ? customTitle : gameType.toUpperCase());
    }

    public final void startRefreshAnimation() {
        refreshButton.setEnabled(false);
        // Spins the button around its own centre, one turn per second, repeating until
        // stopRefreshAnimation clears it; the button stays disabled meanwhile.
        RotateAnimation anim = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setRepeatMode(RotateAnimation.RESTART);
        refreshButton.startAnimation(anim);
    }

    public final void startPolling() {
        // Polling starts only once data is shown, so onStart before the first load doesn't begin
        // ticking, and never after onDestroy, when a late answer still shows its matches.
        if (recyclerView.getVisibility() == View.VISIBLE && !isDestroyed()) {
            // Clears any pending tick first, so repeated calls from onStart and from finished
            // loads never leave two loops running.
            handler.removeCallbacksAndMessages(null);
            handler.post(pollingTask);
        }
    }

    public final void stopRefreshAnimation() {
        refreshButton.setEnabled(true);
        refreshButton.clearAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            // Detaches the adapter and removes the scroll listener, so the view no longer calls
            // into this activity.
            recyclerView.setAdapter(null);
            recyclerView.clearOnScrollListeners();
        }
        // Cancels requests tied to this activity in the application's shared request queue.
        KFFApplication.requestQueueFrom(this).cancelAll(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() { super.onStart(); startPolling(); }

    @Override
    public void onStop() { super.onStop(); handler.removeCallbacksAndMessages(null); }
}
