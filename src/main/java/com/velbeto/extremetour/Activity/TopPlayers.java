/*
 * Shows a leaderboard screen in which three tabs pick a daily, weekly or monthly period on
 * LeaderboardViewModel, and renderState draws each LeaderboardState that the view model emits. The
 * first three entries fill the podium views and the rest go to the PlayerAdapter list. Loading,
 * empty-card, podium and list visibility are all worked out again from the same state on each
 * emission. bindViews must run before setupRecyclerView and setupTabClicks because both use the
 * fields it assigns. When a state asks for authentication or reports an expired session, stored
 * preferences are cleared and the login screen opens.
 */
package com.velbeto.extremetour.Activity;

import app.data.LeaderboardEntry;
import home.PlayerAdapter;
import app.leaderboard.LeaderboardState;
import app.leaderboard.LeaderboardViewModel;
import com.velbeto.extremetour.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velbeto.extremetour.ui.leaderboard.LeaderboardPeriod;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TopPlayers extends AppCompatActivity {

    /**
     * Every view field below is filled by bindViews and stays null until it runs, so
     * setupRecyclerView, setupTabClicks and renderState all depend on that call coming first.
     */
    public RecyclerView playersList;
    public ProgressBar loadingBar;
    public TextView emptyTitle;
    public TextView emptyMessage;
    public View emptyCard;
    public View listContainer;

    public TextView dailyTab;
    public TextView weeklyTab;
    public TextView monthlyTab;

    public View firstPodium;
    public View secondPodium;
    public View thirdPodium;

    /**
     * Created once in setupRecyclerView with an empty list; updateList later replaces its items on
     * each state.
     */
    public PlayerAdapter adapter;
    public LeaderboardViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.top_players);

        // EdgeToEdge lets the layout draw behind the status and navigation bars, so the root gets
        // padding equal to the system bar insets to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.rootLayout),
                (view, windowInsets) -> {

                    Insets insets =
                            windowInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars()
                            );

                    view.setPadding(
                            insets.left,
                            insets.top,
                            insets.right,
                            insets.bottom
                    );

                    // The insets are returned unconsumed, so child views that read insets still
                    // receive them.
                    return windowInsets;
                }
        );

        bindViews();
        setupRecyclerView();
        setupTabClicks();

        // ViewModelProvider scoped to this activity gives back the same view model after a
        // configuration change, so the selected period and loaded users survive rotation.
        viewModel = new ViewModelProvider(this)
                .get(LeaderboardViewModel.class);

        // The observer is bound to this activity's lifecycle, so renderState only runs while the
        // screen is active and stops when it is destroyed.
        viewModel.getState().observe(
                this,
                this::renderState
        );

    }

    public final void bindViews() {

        // The back button just finishes this activity and does not go through logout.
        findViewById(R.id.backButton)
                .setOnClickListener(this::close);

        playersList =
                findViewById(R.id.playersRecycler);

        loadingBar =
                findViewById(R.id.loadingBar);

        emptyTitle =
                findViewById(R.id.emptyTitleText);

        emptyMessage =
                findViewById(R.id.emptyMessageText);

        emptyCard =
                findViewById(R.id.emptyCard);

        listContainer =
                findViewById(R.id.listContainer);

        dailyTab =
                findViewById(R.id.dailyTabView);

        weeklyTab =
                findViewById(R.id.weeklyTabView);

        monthlyTab =
                findViewById(R.id.monthlyTabView);

        firstPodium =
                findViewById(R.id.firstPodiumView);

        secondPodium =
                findViewById(R.id.secondPodiumView);

        thirdPodium =
                findViewById(R.id.thirdPodiumView);
    }

    public final void setupRecyclerView() {

        playersList.setLayoutManager(
                new LinearLayoutManager(this)
        );

        // The adapter starts with no rows; updateList fills it once a state with more than three
        // users arrives.
        adapter = new PlayerAdapter(
                new ArrayList<>()
        );

        playersList.setAdapter(adapter);
    }

    public final void setupTabClicks() {

        // Each tab only tells the view model which period is chosen; the tab styling and data
        // change later, when the resulting state comes back through renderState.
        dailyTab.setOnClickListener(
                this::onDailyClicked
        );

        weeklyTab.setOnClickListener(
                this::onWeeklyClicked
        );

        monthlyTab.setOnClickListener(
                this::onMonthlyClicked
        );
    }

    public final void close(View view) {
        finish();
    }

    public final void onDailyClicked(
            View view
    ) {

        viewModel.selectPeriod(
                LeaderboardPeriod.DAILY
        );
    }

    public final void onWeeklyClicked(
            View view
    ) {

        viewModel.selectPeriod(
                LeaderboardPeriod.WEEKLY
        );
    }

    public final void onMonthlyClicked(
            View view
    ) {

        viewModel.selectPeriod(
                LeaderboardPeriod.MONTHLY
        );
    }

    public final void renderState(
            LeaderboardState state
    ) {

        // A null state is ignored, which leaves whatever the screen showed last.
        if (state == null) {
            return;
        }

        highlightTabs(
                state.getSelectedPeriod()
        );

        List<LeaderboardEntry> users =
                state.getUsers();

        // showPodium has to run before the podium visibility lines below, because those lines keep
        // the visibility that bindPodium set unless the list is empty.
        showPodium(users);

        updateList(users);

        loadingBar.setVisibility(
                state.isLoading()
                        ? View.VISIBLE
                        : View.GONE
        );

        // Empty means loaded and still without users, so the empty card is not shown while a
        // request is running. For example, loading with zero users gives false, and finished with
        // zero users gives true.
        boolean isEmpty =
                !state.isLoading()
                        && users.isEmpty();

        showEmptyState(
                isEmpty,
                state.getSelectedPeriod()
        );

        // The list only appears when there are players beyond the podium: five users show two
        // rows, while three users hide the list.
        playersList.setVisibility(
                users.size() > 3
                        ? View.VISIBLE
                        : View.GONE
        );

        // When empty, GONE overrides the INVISIBLE that bindPodium set, so the podium gives up its
        // space. Otherwise a missing third place with two users stays INVISIBLE and keeps its
        // slot.
        firstPodium.setVisibility(
                isEmpty
                        ? View.GONE
                        : firstPodium.getVisibility()
        );

        secondPodium.setVisibility(
                isEmpty
                        ? View.GONE
                        : secondPodium.getVisibility()
        );

        thirdPodium.setVisibility(
                isEmpty
                        ? View.GONE
                        : thirdPodium.getVisibility()
        );

        findViewById(R.id.topPlayersHeader)
                .setVisibility(
                        isEmpty
                                ? View.GONE
                                : View.VISIBLE
                );

        listContainer.setVisibility(
                users.size() > 3
                        ? View.VISIBLE
                        : View.GONE
        );

        // The event message is toasted once and then cleared through the view model.
        if (state.getEventMessage() != null) {

            Toast.makeText(
                    this,
                    state.getEventMessage(),
                    Toast.LENGTH_SHORT
            ).show();

            viewModel.clearEventMessage();
        }

        // Either flag ends the session, and logout also finishes this screen.
        if (state.isAuthRequired() || state.isSessionExpired()) {
            logout();
        }
    }

    public final void showPodium(
            List<LeaderboardEntry> users
    ) {

        // Each slot gets the entry at its index or null when the list is too short. With two
        // users, for example, the third podium gets null and is hidden.
        bindPodium(
                firstPodium,
                users.size() > 0
                        ? users.get(0)
                        : null
        );

        bindPodium(
                secondPodium,
                users.size() > 1
                        ? users.get(1)
                        : null
        );

        bindPodium(
                thirdPodium,
                users.size() > 2
                        ? users.get(2)
                        : null
        );
    }

    // The first three players are on the podium; the list shows the rest.
    public final void updateList(
            List<LeaderboardEntry> users
    ) {

        // Three or fewer users all sit on the podium, so the list is emptied rather than left with
        // rows from an earlier period.
        if (users.size() <= 3) {

            adapter.setItems(
                    new ArrayList<>()
            );

            return;
        }

        // subList returns a view backed by the state's list, so it is copied into a new ArrayList
        // before the adapter receives it. For example, five users give the adapter entries 3 and
        // 4.
        adapter.setItems(
                new ArrayList<>(
                        users.subList(
                                3,
                                users.size()
                        )
                )
        );
    }

    public final void bindPodium(
            View podium,
            LeaderboardEntry user
    ) {

        // INVISIBLE, not GONE, keeps the empty podium's space so the other podiums stay in place.
        podium.setVisibility(
                user == null
                        ? View.INVISIBLE
                        : View.VISIBLE
        );

        if (user == null) {
            return;
        }

        TextView rank =
                podium.findViewById(R.id.rankText);

        TextView username =
                podium.findViewById(R.id.usernameText);

        TextView amount =
                podium.findViewById(R.id.amountText);

        TextView kills =
                podium.findViewById(R.id.killsText);

        CircleImageView profileImage =
                podium.findViewById(R.id.profileImage);

        // The rank comes from the entry, not from the podium slot, so it is shown as given, for
        // example "#1".
        rank.setText(
                "#" + user.getRank()
        );

        username.setText(user.getUsername());

        amount.setText(
                user.getAmountWon() + " TK"
        );

        kills.setText(
                user.getTotalKill() + " kills"
        );

        // Glide shows the placeholder avatar while the photo loads and also when the URL fails to
        // load.
        Glide.with(profileImage.getContext())
                .load(user.getProfilePhotoUrl())
                .placeholder(
                        R.drawable.placeholder_avatar
                )
                .error(
                        R.drawable.placeholder_avatar
                )
                .centerCrop()
                .into(profileImage);
    }

    public final void highlightTabs(
            LeaderboardPeriod selectedPeriod
    ) {

        // Only the tab that matches the selected period is styled as selected, and a null period
        // leaves all three unselected.
        styleTab(
                dailyTab,
                selectedPeriod
                        == LeaderboardPeriod.DAILY
        );

        styleTab(
                weeklyTab,
                selectedPeriod
                        == LeaderboardPeriod.WEEKLY
        );

        styleTab(
                monthlyTab,
                selectedPeriod
                        == LeaderboardPeriod.MONTHLY
        );
    }

    public final void styleTab(
            TextView tab,
            boolean selected
    ) {

        // The background and the text colour switch together, so selected and unselected tabs each
        // use one matching pair of resources.
        tab.setBackgroundResource(
                selected
                        ? R.drawable.tab_selected_bg
                        : R.drawable.tab_unselected_bg
        );

        tab.setTextColor(
                ContextCompat.getColor(
                        this,
                        selected
                                ? R.color.tab_selected_text
                                : R.color.tab_unselected_text
                )
        );
    }

    public final void showEmptyState(
            boolean isVisible,
            LeaderboardPeriod period
    ) {

        // Hiding skips the text updates and the animation entirely.
        if (!isVisible) {
            emptyCard.setVisibility(View.GONE);
            return;
        }

        emptyTitle.setText(
                emptyMessageFor(period)
        );

        // The period's API value is built into the message text, so the wording follows whatever
        // string getApiValue returns.
        emptyMessage.setText(
                "Once rewards are sent, top players will appear in this "
                        + period.getApiValue()
                        + " leaderboard."
        );

        // Animate only when the card was not already showing.
        boolean shouldAnimate =
                emptyCard.getVisibility()
                        != View.VISIBLE;

        emptyCard.setVisibility(
                View.VISIBLE
        );

        if (shouldAnimate) {

            // The animation begins fully transparent, moved 18 pixels down and scaled to 96%, then
            // over 280 ms it moves to full opacity, its own position and full size.
            emptyCard.setAlpha(0f);

            emptyCard.setTranslationY(
                    18f
            );

            emptyCard.setScaleX(
                    0.96f
            );

            emptyCard.setScaleY(
                    0.96f
            );

            emptyCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(280)
                    .start();
        }
    }

    public final String emptyMessageFor(
            LeaderboardPeriod period
    ) {

        // DAILY and any other value share the daily text.
        switch (period) {

            case WEEKLY:
                return "No weekly winners yet";

            case MONTHLY:
                return "No monthly winners yet";

            case DAILY:
            default:
                return "No daily winners yet";
        }
    }

    public final void logout() {

        // Every stored preference under this name is cleared, and apply writes the change in the
        // background without blocking the UI.
        getSharedPreferences(
                "MyAppPrefs",
                MODE_PRIVATE
        )
                .edit()
                .clear()
                .apply();

        Intent intent =
                new Intent(
                        this,
                        LoginPage.class
                );

        // NEW_TASK with CLEAR_TASK removes the current activity stack, so Back from the login
        // screen cannot return here.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);

        finish();
    }
}
