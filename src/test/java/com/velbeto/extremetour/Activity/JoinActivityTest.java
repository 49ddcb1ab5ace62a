/*
 * Exercises JoinActivity, the screen where a player picks a team size, names the players and pays
 * a match entry from their stub-server balance, along with the booking confirmation that follows.
 * open waits until the match summary has loaded. pay fills the first inputs, presses Join Now! and
 * then pay, and waits for the view model to stop submitting. errorDialog reads the latest error
 * dialog as "title: message". The tests check the stub server's balances and participant lists as
 * well as the screen's own text.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.texts;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velbeto.extremetour.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Joining a match and the booking confirmation. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
    private StubServer server;
    /**
     * The Robolectric application, whose shadow records which activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh stub server for each test, which the tests use to change matches and read
        // balances.
        server = server();
    }

    private static JoinActivity open(Intent intent) {
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class, intent).setup().get();
        // The match details load asynchronously, and the summary becomes visible only after they
        // arrive.
        waitFor(() -> join.summaryLayout.getVisibility() == View.VISIBLE);
        return join;
    }

    private static JoinActivity open(int matchNo) {
        // gametype 1 is the value every test here passes with a match id.
        return open(new Intent().putExtra("id", matchNo).putExtra("gametype", 1));
    }

    /** Types the names into the inputs, then Join Now! and Confirm and Pay; waits for the answer. */
    private static void pay(JoinActivity join, String... names) {
        // Only the first names.length inputs are filled. Passing more than four names would
        // overrun this array.
        EditText[] inputs = {join.playerOneInput, join.playerTwoInput, join.playerThreeInput, join.playerFourInput};
        for (int i = 0; i < names.length; i++) {
            inputs[i].setText(names[i]);
        }
        join.joinButton.performClick();
        join.payButton.performClick();
        // Waiting for submitting to turn false covers both a successful join and a rejected one,
        // whose dialog the caller then reads.
        waitFor(() -> !join.viewModel.submitting);
    }

    private static String errorDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins the title and message of the latest dialog, for example "Low Balance: Your balance
        // is 0 TK but joining costs 10 TK.".
        return ((TextView) dialog.findViewById(R.id.error_title)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.error_message)).getText();
    }

    @Test
    public void confirmThenPayJoinsTheMatchAndTheConfirmationShowsTheBooking() {
        logIn("rahim", "rahim123");
        MatchActivity list = MatchActivityTest.open("freefire", "Full Map Matches");
        // Row 2 of the Full Map list is match 102, whose deposit button starts JoinActivity with
        // that match.
        View row = MatchActivityTest.row(list, 2);
        String when = ((TextView) row.findViewById(R.id.match_date_time_text)).getText().toString();
        row.findViewById(R.id.deposit_btn).performClick();
        JoinActivity join = open(shadowOf(app).getNextStartedActivity());
        // The summary shows the list's date text with " at " replaced by ", ". The booking screen
        // later shows the original form.
        assertEquals("Full Map Squad Night\n" + when.replace(" at ", ", ") + "\nWin Prize: 400TK\nEntry Fee: 10TK\n",
                texts(join.summaryLayout));
        assertEquals("Solo\nDuo\nSquad\n", texts(join.playerCountGroup));

        join.playerFourChip.performClick();
        // The fee is per player: 10TK at four players gives 40TK.
        assertEquals("Entry Fee: 40TK", join.entryFeeText.getText().toString());
        join.playerOneInput.setText("Alpha");
        join.playerTwoInput.setText("Bravo");
        join.playerThreeInput.setText("Charlie");
        join.joinButton.performClick();
        // Only the missing fourth name is flagged, and the confirmation stays hidden until all
        // four names are filled.
        assertEquals("This field is required", join.playerFourInput.getError().toString());
        assertNull(join.playerThreeInput.getError());
        assertEquals(View.GONE, join.confirmedLayout.getVisibility());

        join.playerFourInput.setText("Delta");
        join.joinButton.performClick();
        assertTrue(texts(join.confirmedLayout).startsWith("Player 1: Alpha\nPlayer 2: Bravo\nPlayer 3: Charlie\nPlayer 4: Delta\n"));
        join.payButton.performClick();
        waitFor(join::isFinishing);
        assertEquals("Successfully Joined", ShadowToast.getTextOfLatestToast());
        // The balance falls from 500 to 460 after the 40TK entry for four players.
        assertEquals(460, server.balance("rahim"));
        List<String> names = new ArrayList<>();
        server.participants(102).forEach(p -> names.add(p.username + ":" + p.playerName));
        // Match 102 already holds another account's four players. The four new names are added
        // after them, in input order.
        assertEquals(Arrays.asList("sumon:SumonA", "sumon:SumonB", "sumon:SumonC", "sumon:SumonD",
                "rahim:Alpha", "rahim:Bravo", "rahim:Charlie", "rahim:Delta"), names);

        ConfirmedBookingDisplay booking = Robolectric.buildActivity(ConfirmedBookingDisplay.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Full Map Squad Night\n" + when + "\nTotal Win Prize: 400TK\nPaid: 40TK\n"
                + "Player 1: Alpha\nPlayer 2: Bravo\nPlayer 3: Charlie\nPlayer 4: Delta\nJoin the match group\nHome\n",
                texts(booking.findViewById(android.R.id.content)));
        booking.groupLayout.performClick();
        // The group row opens a link on the stub server's own base URL for this match.
        assertEquals(server.baseUrl() + "/help/group-102", shadowOf(app).getNextStartedActivity().getDataString());
        booking.homeButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(booking.isFinishing());
    }

    @Test
    public void teamSizesFollowTheMatchTypeAndTheSpotsLeft() {
        logIn("rahim", "rahim123");
        // Matches 103 and 101 offer only Solo, while 102 offered Solo, Duo and Squad.
        assertEquals("Solo\n", texts(open(103).playerCountGroup));
        assertEquals("Solo\n", texts(open(101).playerCountGroup));

        server.fillMatch(102);
        JoinActivity full = open(102);
        // With no places left, no team size is offered, the join button says so, and paying is
        // disabled.
        assertEquals("", texts(full.playerCountGroup));
        assertEquals("MATCH IS FULL", full.joinButton.getText().toString());
        assertFalse(full.payButton.isEnabled());
    }

    @Test
    public void aSmallerTeamChosenAfterTypingMoreNamesJoinsAndPaysOnlyForThatTeam() {
        logIn("rahim", "rahim123");
        JoinActivity join = open(102);
        // Names are typed for four players, then Duo is chosen. Only the first two names should go
        // through.
        join.playerFourChip.performClick();
        join.playerThreeInput.setText("Charlie");
        join.playerFourInput.setText("Delta");
        join.playerTwoChip.performClick();
        pay(join, "Alpha", "Bravo");
        waitFor(join::isFinishing);
        // Two players at 10TK each take 20TK, leaving 480. The four existing entries plus two new
        // ones give 6 participants.
        assertEquals(480, server.balance("rahim"));
        assertEquals(6, server.participants(102).size());
    }

    @Test
    public void aMatchThatIsGoneClosesTheScreenOnlyOnceItsDialogIsDismissed() {
        logIn("rahim", "rahim123");
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class,
                new Intent().putExtra("id", 999).putExtra("gametype", 1)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.error_title) != null);
        assertEquals("Match Error: Match not found", errorDialog());
        assertFalse(join.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.error_dismiss_button).performClick();
        // Idling runs the finish that the dismissal posts. Before the click, the screen stays
        // open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(join.isFinishing());
    }

    @Test
    public void aMatchThatFailedToLoadLoadsWhenTheScreenIsRecreated() {
        logIn("rahim", "rahim123");
        String base = System.getProperty("native.websiteURL");
        // Points the app's base URL at a loopback address the requests cannot reach, so the match
        // fetch fails. The finally block restores it even if an assertion throws.
        System.setProperty("native.websiteURL", "http://127.0.0.1:1");
        ActivityController<JoinActivity> controller;
        try {
            controller = Robolectric.buildActivity(JoinActivity.class,
                    new Intent().putExtra("id", 102).putExtra("gametype", 1)).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.error_title) != null);
            assertEquals("Fetch Error: Error fetching match details. Please check your connection.", errorDialog());
        } finally {
            System.setProperty("native.websiteURL", base);
        }
        // Recreating builds a new activity instance, which fetches again, this time against the
        // restored server.
        JoinActivity again = controller.recreate().get();
        waitFor(() -> again.summaryLayout.getVisibility() == View.VISIBLE);
        assertEquals("Full Map Squad Night", again.titleText.getText().toString());
    }

    @Test
    public void notEnoughBalanceAlreadyJoinedAndAFullMatchShowTheirDialogs() {
        logIn("karim", "karim123");
        // This account starts with 0 balance, and one name costs 10 TK. The server refuses the
        // join and the balance stays at 0.
        pay(open(102), "KarimFF");
        assertEquals("Low Balance: Your balance is 0 TK but joining costs 10 TK.", errorDialog());
        assertEquals(0, server.balance("karim"));

        logIn("rahim", "rahim123");
        // Match 101 already lists this account, so a second join is refused.
        pay(open(101), "RahimFF");
        assertEquals("Already Joined: You have already joined this match.", errorDialog());

        JoinActivity join = open(102);
        // The match is filled after the screen has loaded, so the screen still offers places and
        // only the server's check on payment refuses the join.
        server.fillMatch(102);
        pay(join, "Rahim2");
        assertEquals("Match Full: Not enough places left in this match (0 left).", errorDialog());
        assertFalse(join.isFinishing());
        // No attempt charged anything: the balance is still 500, and the filled match holds its 8
        // players.
        assertEquals(500, server.balance("rahim"));
        assertEquals(8, server.participants(102).size());
    }
}
