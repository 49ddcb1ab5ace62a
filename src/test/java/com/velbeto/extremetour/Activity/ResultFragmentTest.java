/*
 * Covers the home screen's results tab and the result detail screen, both fed by the stub server.
 * The first test switches the bottom navigation to results and waits for the finished matches to
 * load. It then taps the first row and builds the detail activity from the intent that tap
 * produced, so the detail screen's extras come from the list row. The second test starts the
 * detail screen directly for a match with no published result. It checks that the server's error
 * is toasted and that both lists stay empty.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.rowTexts;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velbeto.extremetour.R;

import app.home.ResultAdapter;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {

    @Test
    public void theResultsTabListsFinishedMatchesAndATapShowsTheWinnersAndParticipants() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_result);
        // Selecting the tab commits the fragment transaction on the main looper. Idling it
        // attaches the fragment, so its recycler can be found by id.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = main.findViewById(R.id.results_recycler);
        waitFor(() -> results.getAdapter().getItemCount() == 4);
        // Rows are expected newest match first, each number prefixed with a hash.
        assertEquals(Arrays.asList("#90", "#80", "#70", "#60"), rowTexts(results, R.id.result_match_no));

        // The row's JSON is kept so the date-and-time line can be compared with what the server
        // sent rather than with fixed strings.
        JSONObject row = ((ResultAdapter) results.getAdapter()).results.get(0);
        results.getChildAt(0).performClick();
        // The row tap's intent is only recorded by the shadow, so the detail activity is built
        // from it by hand.
        Intent opened = shadowOf(main).getNextStartedActivity();
        SeeResultView result = Robolectric.buildActivity(SeeResultView.class, opened).setup().get();
        waitFor(() -> result.participantsAdapter.getItemCount() > 0);

        assertEquals("Full Map Solo Evening", result.titleView.getText().toString());
        assertEquals("Organised on " + row.optString("date") + " at " + row.optString("time"),
                result.dateTimeView.getText().toString());
        assertEquals("150 TK", result.prizeView.getText().toString());
        assertEquals("20 TK", result.entryFeeView.getText().toString());
        assertEquals(Arrays.asList("RahimFF"), rowTexts(result.winnersRecycler, R.id.result_player_name));
        assertEquals(Arrays.asList("RahimFF", "SumonA", "NadiaFF", "KarimFF"),
                rowTexts(result.participantsRecycler, R.id.result_player_name));
        // Compared with the server's own participant list for that match, so the count follows the
        // fixture data.
        assertEquals(server.participants(90).size(), result.participantsAdapter.getItemCount());
        assertEquals(1, server.hits("/show_result.php"));
    }

    @Test
    public void aMatchWithoutAResultShowsTheServersError() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        SeeResultView result = Robolectric.buildActivity(SeeResultView.class,
                new Intent().putExtra("matchno", 101).putExtra("matchtitle", "Full Map Solo Opener")).setup().get();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The result of this match is not published yet.", ShadowToast.getTextOfLatestToast());
        assertFalse(result.progressDialog.isShowing());
        // Summing both adapter counts checks that neither the winners nor the participants list
        // got any rows.
        assertEquals(0, result.winnersAdapter.getItemCount() + result.participantsAdapter.getItemCount());
        assertEquals(1, server.hits("/show_result.php"));
    }
}
