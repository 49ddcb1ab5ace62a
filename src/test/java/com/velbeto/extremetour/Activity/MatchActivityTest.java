/*
 * Drives MatchActivity under Robolectric against the stub server. It checks that a game card opens
 * its type's list and that rows page in twenty at a time until the server has no more. It also
 * checks that countdowns tick, that a refresh rebinds reused rows, and that a list destroyed
 * mid-load leaves no polling callback. Finally, each row's buttons must open the prize sheet, the
 * room dialog, the details screen and the join screen. The static open and row helpers are shared
 * with MatchDetailsTest, which reaches match details through this same list.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.texts;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velbeto.extremetour.R;

import java.time.Duration;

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

/** The match list of one game type. */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
    /**
     * Reassigned in setUp before every test; the request counts asserted with hits are read from
     * it.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = server();
        // The login runs before any activity is built, so every screen below is created with a
        // signed-in user.
        logIn("rahim", "rahim123");
    }

    /** The match list of a game type, as its game card opens it. */
    static MatchActivity open(String type, String title) {
        // setup() runs the activity from creation to resume, and waitFor then polls until its
        // loading flag goes false, so callers get a list with the first response applied.
        MatchActivity list = Robolectric.buildActivity(MatchActivity.class,
                new Intent().putExtra("type", type).putExtra("toolbar_title", title)).setup().get();
        waitFor(() -> !list.loading);
        return list;
    }

    /** The row at the position, scrolled into view. */
    static View row(MatchActivity list, int position) {
        // Scrolling alone does not create the holder until layout runs, so the wait polls for it;
        // the lookup is repeated because the lambda's result is not kept.
        list.recyclerView.scrollToPosition(position);
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aGameCardOpensItsTypesMatchesTwentyAPageUntilTheLast() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = home.findViewById(R.id.game_cards_list);
        // The card reports 27 freefire matches, which is why the paging below expects 20 and then
        // 27.
        waitFor(() -> texts(cards).contains("Full Map\n27 matches found\n"));
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The intent the card started is captured and replayed into buildActivity, so the list
        // gets exactly the extras the card sent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("freefire", opened.getStringExtra("type"));

        MatchActivity list = Robolectric.buildActivity(MatchActivity.class, opened).setup().get();
        // A full first page of 20 out of 27 means a second page of 7 remains.
        waitFor(() -> list.adapter.getItemCount() == 20);
        assertEquals("Full Map Matches", list.titleView.getText().toString());
        String joined = texts(row(list, 1));
        assertTrue(joined, joined.startsWith("Full Map Solo Opener\n"));
        assertTrue(joined, joined.contains("\n#101\n") && joined.contains("\n300 TK\n20 TK\n5 TK\nBermuda\nPaid\n"));
        assertTrue(joined, joined.endsWith("\n1/48\nOnly 47 spots are left\nPrizes\nRoom\nJoined\n"));

        // Scrolling far past the bottom asks for the next page: 20 + 7 gives 27.
        list.recyclerView.scrollBy(0, 100_000);
        waitFor(() -> list.adapter.getItemCount() == 27);
        // A further scroll asks again; the empty answer sets endReached and shows the end toast.
        list.recyclerView.scrollBy(0, 100_000);
        waitFor(() -> list.endReached);
        assertEquals("No more matches to load.", ShadowToast.getTextOfLatestToast());
        // Scrolling back and down again after the end must not request more: the three hits are
        // page one, page two and the empty third.
        list.recyclerView.scrollBy(0, -500);
        list.recyclerView.scrollBy(0, 100_000);
        // Draining the main looper lets any request posted by the last scroll run before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27, list.adapter.getItemCount());
        assertEquals(3, server.hits("/get_matches_new.php"));
    }

    @Test
    public void countdownsTickAndRefreshReloads() throws Exception {
        MatchActivity list = open("freefire", "Full Map Matches");
        TextView countdown = row(list, 0).findViewById(R.id.countdown_timer);
        String before = countdown.getText().toString();
        // Row 0 starts less than five minutes out, so its text shows 04 minutes and two digits of
        // seconds.
        assertTrue(before, before.matches("04m:\\d\\ds"));
        // Both a real second and a second of looper time pass, so the text changes whichever clock
        // the countdown reads.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, countdown.getText().toString());

        assertTrue(texts(row(list, 0)).startsWith("Full Map Closed Entry\n"));
        // Starting match 127 makes row 0 a started match, whose countdown container the refresh
        // hides.
        server.startMatch(127);
        list.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> !list.refreshing);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.countdown_container).getVisibility());

        // The row that showed the started match is reused for one to come, with its countdown.
        server.finishMatch(127);
        list.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> !list.refreshing);
        // With 127 finished, it leaves the list and Solo Opener moves up to row 0, bound into the
        // holder that had its countdown hidden.
        assertTrue(texts(row(list, 0)).startsWith("Full Map Solo Opener\n"));
        for (int position = 0; position < 3; position++) {
            assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.countdown_container).getVisibility());
        }
        // A refresh reloads only one page, so the count stays 20 rather than 27. The three hits
        // are the first load plus two refreshes.
        assertEquals(20, list.adapter.getItemCount());
        assertEquals(3, server.hits("/get_matches_new.php"));
    }

    @Test
    public void aListClosedBeforeItsMatchesArriveStopsTicking() {
        // The list is destroyed right after setup, while its first request may still be pending.
        ActivityController<MatchActivity> controller = Robolectric.buildActivity(MatchActivity.class,
                new Intent().putExtra("type", "freefire")).setup();
        MatchActivity list = controller.get();
        controller.pause().stop().destroy();
        // Waiting for loading to clear lets the late response land after destruction. After that,
        // pollingTask must not be queued on the handler.
        waitFor(() -> !list.loading);
        assertFalse(list.handler.hasCallbacks(list.pollingTask));
    }

    @Test
    public void aRowShowsItsPrizeSheetAndDetailsDialogAndOpensMatchDetailsAndJoin() {
        MatchActivity list = open("freefire", "Full Map Matches");
        View joined = row(list, 1);
        joined.findViewById(R.id.winprice_btn).performClick();
        // The bottom sheet is added by a fragment transaction, so both the fragment and its view
        // are polled for.
        waitFor(() -> sheet(list) != null && sheet(list).getView() != null);
        assertEquals("Total WinPrize\nFull Map Solo Opener\nWinner: 300 TK\nPer kill: 5 TK\n", texts(sheet(list).getView()));

        joined.findViewById(R.id.details_btn).performClick();
        Dialog room = ShadowDialog.getLatestDialog();
        // Row 1 is a joined match, so its dialog shows the room id and password, and each copy
        // button puts its own value on the clipboard.
        assertTrue(texts(room.findViewById(R.id.room_details_content)).contains("5551234\nff101\n"));
        room.findViewById(R.id.copy_room_id_btn).performClick();
        assertEquals("5551234", clipboard());
        room.findViewById(R.id.copy_password_btn).performClick();
        assertEquals("ff101", clipboard());
        assertEquals("Password copied!", ShadowToast.getTextOfLatestToast());

        // Row 2 is a match the player has not joined: its dialog shows only the status message and
        // hides the room content.
        View open = row(list, 2);
        open.findViewById(R.id.details_btn).performClick();
        Dialog notJoined = ShadowDialog.getLatestDialog();
        assertEquals("আপনি এই ম্যাচে জয়েন করেননি", ((TextView) notJoined.findViewById(R.id.status_message)).getText().toString());
        assertEquals(View.GONE, notJoined.findViewById(R.id.room_details_content).getVisibility());

        // A tap on the row body opens MatchDetails with the room line already formatted and the
        // match number. The deposit button on the open row opens JoinActivity with that match's id
        // and game type 1 for the freefire list.
        joined.performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MatchDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Room ID: 5551234\nPassword: ff101", details.getStringExtra("roomid"));
        assertEquals(101, details.getIntExtra("matchno", 0));
        open.findViewById(R.id.deposit_btn).performClick();
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(102, join.getIntExtra("id", 0));
        assertEquals(1, join.getIntExtra("gametype", 0));

        // Row 1 of the Clash Squad list gets a different status message from the one on freefire
        // row 2.
        MatchActivity clashSquad = open("freefirecs", "Clash Squad Matches");
        row(clashSquad, 1).findViewById(R.id.details_btn).performClick();
        assertEquals("ম্যাচ শুরু হওয়ার ২ থেকে ৪ মিনিট আগে কাস্টমের আইডি পাসওয়ার্ড পাবেন",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.status_message)).getText().toString());
    }

    private static Fragment sheet(MatchActivity list) {
        // Null until the sheet's transaction commits.
        return list.getSupportFragmentManager().findFragmentByTag("exampleBottomSheet");
    }

    private String clipboard() {
        // Reads the first item of the primary clip. If nothing was ever copied, this throws and
        // the test fails.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
