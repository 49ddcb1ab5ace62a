/*
 * Builds a Play screen with an auto-sliding banner pager, a scrolling notice line and a two-column
 * grid of game cards with per-game match counts. The cards come from two sources that race. A Room
 * query runs on a single-thread executor, and it falls back to a hardcoded list when the query
 * returns nothing or fails. A network request through CachedApiRequester also loads the cards. The
 * shared cardsLoaded flag lets the network result win, so DB or fallback cards are shown only if
 * they arrive first. Banners advance every 3 seconds and match counts repoll every 5 seconds, but
 * only while the fragment is resumed. Each view gets its own executor, which is shut down in
 * onDestroyView.
 */
package app.play;

import com.velbeto.extremetour.R;

import app.data.CacheHelper;
import app.data.CachedApiRequester;
import app.data.GameCard;
import app.data.GameCardCache;
import app.data.MenuItem;
import app.home.BannerAdapter;
import app.home.CardAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velbeto.extremetour.Model.GameCardDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment {

    /**
     * This is the same list handed to BannerAdapter in onCreateView; loadBanners clears and
     * refills it in place and then calls notifyDataSetChanged, so it must never be replaced with a
     * new list object.
     */
    private List<MenuItem> banners;
    private BannerAdapter bannerAdapter;
    private ViewPager2 bannerPager;
    private CircleIndicator3 indicator;
    /**
     * Created in onCreateView on the main looper; it only schedules bannerSlideRunnable.
     */
    private Handler mainHandler;

    private RecyclerView gameCardsView;
    private CardAdapter gameCardAdapter;

    private ExecutorService executor;


    private TextView noticeView;
    private View rootView;

    private String firstArgument;
    private String secondArgument;
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * only schedules matchCountRunnable.
     */
    private final Handler uiHandler = new Handler();
    private final int refreshIntervalMs = 5000;
    /**
     * Reposts itself after each fetch, so once onResume posts it, counts are refetched about every
     * refreshIntervalMs (5000 ms): for example at 5 s, 10 s, 15 s after resuming. The chain runs
     * until onPause or onDestroyView removes it.
     */
    private final Runnable matchCountRunnable = new Runnable() {
        @Override
        public void run() {
            loadMatchCount();
            uiHandler.postDelayed(this, refreshIntervalMs);
        }
    };

    /**
     * Volatile because it is read on the executor thread in loadGameCardsFromDb and written by the
     * network callback. Once it is true, showGameCards and showFallbackCards return without
     * touching the adapter, so stale DB or fallback cards never overwrite network cards.
     */
    private volatile boolean cardsLoaded = false;

    // Fallback cards used when the DB has none or cannot be read
    private List<GameCard> getFallbackGameCards() {
        // Argument order matches the parse in loadGameCards: id, title, badge, image URL, game
        // type, section, toolbar title, sort order, type id, visible flag. Here every image URL is
        // empty, sort order equals id and all cards are visible. A new list is built on each call.
        List<GameCard> fallback = new ArrayList<>();


        fallback.add(new GameCard(1, "BR MATCH", "BR",
                "", "freefire", "FREE FIRE",
                "FreeFire FullMap Matches", 1, 1, 1));

        fallback.add(new GameCard(2, "BR SURVIVAL / SQUAD", "SURVIVAL",
                "", "efootball", "FREE FIRE",
                "BR SURVIVAL / SQUAD", 2, 2, 1));

        fallback.add(new GameCard(3, "CLASH SQUAD", "CS",
                "", "freefirecs", "FREE FIRE",
                "Clash Squad Matches", 3, 3, 1));

        fallback.add(new GameCard(4, "CS 1v1 2v2", "CS",
                "", "pubgtdm", "FREE FIRE",
                "CS 1v1 2v2", 4, 4, 1));

        fallback.add(new GameCard(5, "LONE WOLF", "LONE",
                "", "pubg", "FREE FIRE",
                "Lone Wolf", 5, 5, 1));

        fallback.add(new GameCard(6, "FREE MATCH", "FREE",
                "", "tournament", "FREE FIRE",
                "Free Matches", 6, 6, 1));

        return fallback;
    }

    /**
     * Stores both strings in the arguments Bundle so they survive fragment re-creation; onCreate
     * reads them back under the same keys.
     */
    public static PlayFragment newInstance(String param1, String param2) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_PARAM1);
            secondArgument = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_play, container, false);


        // Must run before loadCardsAsync and loadGameCards. runInBackground silently drops tasks
        // when the executor is null or shut down, which is how onDestroyView leaves it.
        executor = Executors.newSingleThreadExecutor();
        // A new view starts with an empty grid, so the DB and fallback cards may show again.
        cardsLoaded = false;

        noticeView = rootView.findViewById(R.id.notice_text);
        noticeView.setSelected(true);

        bannerPager = rootView.findViewById(R.id.banner_pager);
        indicator = rootView.findViewById(R.id.banner_indicator);


        banners = new ArrayList<>();
        bannerAdapter = new BannerAdapter(getContext(), banners);
        // The indicator observes the adapter, so its dots follow the notifyDataSetChanged calls
        // made when banners arrive.
        bannerAdapter.registerAdapterDataObserver(indicator.getAdapterDataObserver());
        bannerPager.setAdapter(bannerAdapter);

        mainHandler = new Handler(Looper.getMainLooper());


        gameCardsView = rootView.findViewById(R.id.game_cards_list);
        gameCardAdapter = new CardAdapter(getContext());


        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // Header rows span both columns and cards take one each. For example, a header at position
        // 0 fills a row, and cards at positions 1 and 2 then share the next row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (gameCardAdapter.isHeader(position)) {
                    return 2; // Header full width
                }
                return 1; // Each card takes 1 span
            }
        });

        gameCardsView.setLayoutManager(gridLayoutManager);
        gameCardsView.setAdapter(gameCardAdapter);
        gameCardsView.setNestedScrollingEnabled(false);

        // Load cards from Room DB
        loadCardsAsync();


        // Queued after the DB read. Whichever finishes first is shown, but a network result always
        // replaces DB or fallback cards, while a later DB result is dropped once cardsLoaded is
        // true.
        loadGameCards();


        // First fetch only; later fetches come from matchCountRunnable after onResume.
        loadMatchCount();


        loadBanners();
        loadNotice();
        indicator.setViewPager(bannerPager);

        // Every page change, whether a swipe or an auto-slide, restarts the 3-second timer.
        // Removing the pending callback first keeps at most one slide scheduled, so a user swipe
        // postpones the next automatic move.
        bannerPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mainHandler.removeCallbacks(bannerSlideRunnable);
                mainHandler.postDelayed(bannerSlideRunnable, 3000);
            }
        });

        return rootView;
    }

    private void loadCardsAsync() {
        runInBackground(() -> {
            loadGameCardsFromDb();
        });
    }

    /**
     * Tasks submitted after onDestroyView, such as a save from a late network callback, are
     * silently skipped.
     */
    private void runInBackground(Runnable task) {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(task);
        }
    }

    private void loadGameCardsFromDb() {
        try {
            // Runs on the executor thread, so the synchronous query does not block the UI. The
            // isAdded checks come before requireActivity, which throws once the fragment is
            // detached. Any exception, including one from requireContext, leads to the fallback
            // cards if the fragment is still added.
            GameCardDatabase db = GameCardDatabase.getInstance(requireContext());
            List<GameCard> cachedCards = db.gameCardDao().getAllVisibleCardsSync();

            if (isAdded() && !cardsLoaded) {
                // cardsLoaded is checked again inside showGameCards on the UI thread, because the
                // network result may land between this check and the posted runnable.
                requireActivity().runOnUiThread(() -> showGameCards(cachedCards));
            }
        } catch (Exception e) {
            Log.e("PlayFragment", "Error loading game cards from DB: " + e.getMessage());
            if (isAdded() && !cardsLoaded) {
                requireActivity().runOnUiThread(() -> showFallbackCards());
            }
        }
    }

    private void showGameCards(List<GameCard> cards) {
        if (cardsLoaded) return;

        // A null or empty query result shows the six fallback cards instead of an empty grid.
        if (cards != null && !cards.isEmpty()) {
            gameCardAdapter.updateCards(cards);
            Log.d("PlayFragment", "Loaded " + cards.size() + " game cards from Room DB (instant!)");
        } else {
            gameCardAdapter.updateCards(getFallbackGameCards());
            Log.d("PlayFragment", "Loaded fallback game cards");
        }
    }

    private void showFallbackCards() {
        if (cardsLoaded) return;
        gameCardAdapter.updateCards(getFallbackGameCards());
    }

    @Override
    public void onDestroyView() {
        // Both handler chains are stopped so they cannot touch views that no longer exist.
        // shutdownNow interrupts a running DB task, and nulling the executor turns later
        // runInBackground calls into no-ops until the next onCreateView.
        mainHandler.removeCallbacks(bannerSlideRunnable);
        uiHandler.removeCallbacks(matchCountRunnable);

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(bannerSlideRunnable);
        uiHandler.removeCallbacks(matchCountRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first avoids two parallel slide chains. Auto-slide starts only with at least
        // two banners, since a single page has nowhere to move.
        mainHandler.removeCallbacks(bannerSlideRunnable);
        if (banners != null && banners.size() > 1) {
            mainHandler.postDelayed(bannerSlideRunnable, 3000);
        }
        uiHandler.postDelayed(matchCountRunnable, refreshIntervalMs);
    }

    /**
     * Advances one page and wraps around: with 3 banners, page 2 goes to (2 + 1) % 3 = 0. It
     * reposts itself only while its condition holds, so the chain stops on its own if the fragment
     * detaches or the banner count drops below two.
     */
    private final Runnable bannerSlideRunnable = new Runnable() {
        public void run() {
            if (isAdded() && bannerPager != null && banners != null && banners.size() > 1) {
                int currentItem = bannerPager.getCurrentItem();
                int nextItem = (currentItem + 1) % banners.size();
                bannerPager.setCurrentItem(nextItem, true);
                mainHandler.postDelayed(this, 3000);
            }
        }
    };


    private void loadBanners() {
        CachedApiRequester requester = new CachedApiRequester(requireContext());

        // The callback may be called with fromCache true or false. Server data always rebuilds the
        // list. Cached data fills it only while it is empty, so a cached copy never duplicates
        // banners that are already shown.
        requester.getWithCache("get_banners.php", 600000L, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean fromCache) {
                try {
                    // Fresh server data replaces the current list
                    if (!fromCache) {
                        banners.clear();
                    }

                    JSONArray bannersArray = response.getJSONArray("banners");

                    if (banners.isEmpty()) {
                        for (int i = 0; i < bannersArray.length(); i++) {
                            JSONObject bannerObj = bannersArray.getJSONObject(i);

                            int id = bannerObj.getInt("id");
                            String imagelink = bannerObj.getString("imagelink");
                            String menuID = bannerObj.getString("menuID");

                            banners.add(new MenuItem(id, imagelink, menuID));
                        }
                    }

                    // Single notify call
                    bannerAdapter.notifyDataSetChanged();
                    Log.d("PlayFragment", "Banners loaded: " + banners.size() +
                            (fromCache ? " (from cache - instant!)" : " (from server)"));

                    // The timer is restarted here only when resumed, since onResume starts it
                    // otherwise. With one or zero banners, any pending slide stays cancelled.
                    mainHandler.removeCallbacks(bannerSlideRunnable);
                    if (banners.size() > 1 && isResumed()) {
                        mainHandler.postDelayed(bannerSlideRunnable, 3000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("PlayFragment", "Error parsing banner data: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("PlayFragment", "Error fetching banner data: " + error);
                if (isAdded()) {
                    // requireContext throws when the fragment is detached, hence the isAdded guard
                    // before showing the toast.
                    Toast.makeText(requireContext(), "Failed to load banners", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadGameCards() {
        CachedApiRequester requester = new CachedApiRequester(requireContext());

        // Cards are built only when "status" is true. One missing or mistyped field throws
        // JSONException and discards the whole response, so the grid keeps whatever it already
        // shows.
        requester.getWithCache("get_game_cards.php", 0L, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean fromCache) {
                try {
                    if (response.has("status") && response.getBoolean("status")) {
                        JSONArray gamesArray = response.getJSONArray("games");
                        List<GameCard> cards = new ArrayList<>();

                        for (int i = 0; i < gamesArray.length(); i++) {
                            JSONObject cardObj = gamesArray.getJSONObject(i);

                            GameCard card = new GameCard(
                                    cardObj.getInt("id"),
                                    cardObj.getString("game_title"),
                                    cardObj.getString("badge_text"),
                                    cardObj.getString("image_url"),
                                    cardObj.getString("game_type"),
                                    cardObj.getString("section"),
                                    cardObj.getString("toolbar_title"),
                                    cardObj.getInt("sort_order"),
                                    cardObj.getInt("type_id"),
                                    cardObj.getInt("is_visible")
                            );

                            cards.add(card);
                        }

                        // Always update UI with fresh data
                        cardsLoaded = true;
                        // cardsLoaded is set before the adapter update, so any DB or fallback
                        // runnable still queued on the UI thread returns early instead of
                        // replacing these cards.
                        gameCardAdapter.updateCards(cards);

                        // Update both caches with fresh data
                        GameCardCache.save(cards);
                        // The save goes through runInBackground, so it is skipped if the view was
                        // destroyed before this callback ran.
                        runInBackground(() -> saveCardsToDb(cards));

                        Log.d("PlayFragment", "Game cards loaded: " + cards.size() +
                                (fromCache ? " (from cache)" : " (from server)"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("PlayFragment", "Error parsing game cards: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("PlayFragment", "Error fetching game cards: " + error);
            }

            // Runs on the executor thread; failures are only logged, and the cards already shown
            // are unaffected.
            private void saveCardsToDb(List<GameCard> cards) {
                try {
                    GameCardDatabase db = GameCardDatabase.getInstance(requireContext());
                    db.gameCardDao().insertAll(cards);
                    Log.d("PlayFragment", "Saved " + cards.size() + " game cards to Room DB");
                } catch (Exception e) {
                    Log.e("PlayFragment", "Error saving game cards to DB: " + e.getMessage());
                }
            }
        });
    }
    /**
     * Called once from onCreateView and then every 5 seconds by matchCountRunnable. Only the
     * presence of "status" is checked, not its value, before the "matches" object is passed to the
     * adapter.
     */
    private void loadMatchCount() {
        new CachedApiRequester(requireContext())
                .getWithCache(
                        "get_total_match_count_new.php",
                        120000L,
                        new CachedApiRequester.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, boolean fromCache) {
                                try {

                                    if (response.has("status")) {
                                        gameCardAdapter.setMatchCounts(response.getJSONObject("matches"));
                                        Log.d("MatchCount", "Match counts updated" +
                                                (fromCache ? " (cached)" : " (fresh)"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("MatchCount", "JSON Parsing Error: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.e("MatchCount", "Error fetching match count: " + error);

                                // Drop the cached response for this endpoint
                                if (isAdded()) {
                                    CacheHelper.clearEndpoint(requireContext(), "get_total_match_count_new.php");
                                }
                            }
                        }
                );
    }

    private void loadNotice() {
        CachedApiRequester requester = new CachedApiRequester(requireContext());
        requester.getWithCache("get_notice.php", 600000L, new CachedApiRequester.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, boolean fromCache) {
                // Returns early when detached, because noticeView and requireContext would refer
                // to a view or context that is gone.
                if (!isAdded()) {
                    return;
                }
                try {
                    if (response.has("notice_text")) {
                        noticeView.setText(response.getString("notice_text"));
                        Log.d("PlayFragment", "Notice loaded" + (fromCache ? " from cache - instant!" : " from server"));
                    } else {
                        // A response without "notice_text" leaves the previous notice text in
                        // place and only shows a toast.
                        Toast.makeText(requireContext(), "No Notice Found", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PlayFragment", "Error parsing notice: " + e.getMessage());
                    Toast.makeText(requireContext(), "Error parsing notice", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Log.e("PlayFragment", "Error fetching notice: " + error);
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Network error fetching notice", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
