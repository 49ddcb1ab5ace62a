/*
 * Tests the leaderboard screen, whose view model exposes a state holding the selected period and a
 * loading flag. show() clicks a period tab and waits on that state; podium() then reads the first
 * three places, and rowTexts reads the list below them. The first test cycles daily, weekly,
 * monthly and back to daily. The second covers a period with no winners, then a session the server
 * has expired, which sends the user to login with the task cleared and the tokens removed.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.rowTexts;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.leaderboard.LeaderboardState;

import com.velbeto.extremetour.R;
import com.velbeto.extremetour.ui.leaderboard.LeaderboardPeriod;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TopPlayersTest {

    @Test
    public void eachPeriodShowsTheServersRankingOnThePodiumAndInTheList() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        TopPlayers top = Robolectric.buildActivity(TopPlayers.class).setup().get();

        show(top, null, LeaderboardPeriod.DAILY);
        // The top three fill the podium and only the rest reach the list, so fourth place is the
        // single row, ranked #4.
        assertEquals(Arrays.asList("rahim", "150 TK", "sumon", "nadia"), podium(top));
        assertEquals(Arrays.asList("karim"), rowTexts(top.playersList, R.id.usernameText));
        assertEquals(Arrays.asList("#4"), rowTexts(top.playersList, R.id.rankText));

        show(top, top.weeklyTab, LeaderboardPeriod.WEEKLY);
        assertEquals(Arrays.asList("sumon", "230 TK", "rahim", "nadia"), podium(top));

        show(top, top.monthlyTab, LeaderboardPeriod.MONTHLY);
        assertEquals(Arrays.asList("nadia", "470 TK", "rahim", "sumon"), podium(top));
        assertEquals(Arrays.asList("karim"), rowTexts(top.playersList, R.id.usernameText));
        assertEquals(View.GONE, top.emptyCard.getVisibility());

        show(top, top.dailyTab, LeaderboardPeriod.DAILY);
        assertEquals("rahim", podium(top).get(0));
        // Four periods were shown but only three requests were made, so going back to daily needed
        // no new request.
        assertEquals(3, server.hits("/topusers.php"));
    }

    @Test
    public void aPeriodWithoutWinnersShowsTheEmptyCardAndAnExpiredSessionLogsOut() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        server.ageResults(1);
        TopPlayers top = Robolectric.buildActivity(TopPlayers.class).setup().get();

        show(top, null, LeaderboardPeriod.DAILY);
        assertEquals(View.VISIBLE, top.emptyCard.getVisibility());
        assertEquals("No daily winners yet", top.emptyTitle.getText().toString());
        assertEquals(View.GONE, top.firstPodium.getVisibility());
        assertEquals(View.GONE, top.listContainer.getVisibility());

        // From here the server rejects every token, so the weekly request fails and the screen
        // logs out instead of showing data.
        server.expireTokens();
        top.weeklyTab.performClick();
        waitFor(top::isFinishing);
        assertEquals("Session expired. Please login again.", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK must be set on the login intent so back cannot return to screens of the
        // expired session.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs().contains("access_token"));
        // The daily load plus the rejected weekly one; nothing more was sent after the expiry.
        assertEquals(2, server.hits("/topusers.php"));
    }

    /** Clicks the tab (if any) and waits until the period has loaded. */
    private static void show(TopPlayers top, TextView tab, LeaderboardPeriod period) {
        // A null tab means the period already selected when the screen opened, so nothing is
        // clicked.
        if (tab != null) {
            tab.performClick();
        }
        waitFor(() -> {
            LeaderboardState state = top.viewModel.getState().getValue();
            // Both conditions are needed: just after a click the old period may still be selected,
            // and a newly selected period may still be loading.
            return state.getSelectedPeriod() == period && !state.isLoading();
        });
    }

    /** First place's name and amount, then the second's and the third's names. */
    private static List<String> podium(TopPlayers top) {
        // Each podium view holds its own username and amount views under the same ids, so lookups
        // are scoped to that podium view.
        return Arrays.asList(text(top.firstPodium, R.id.usernameText), text(top.firstPodium, R.id.amountText),
                text(top.secondPodium, R.id.usernameText), text(top.thirdPodium, R.id.usernameText));
    }

    private static String text(View podium, int id) {
        return ((TextView) podium.findViewById(id)).getText().toString();
    }
}
