/*
 * Checks MatchDetails as reached by tapping a row of the freefire list. For a joined player it
 * covers the header, the room dialog shown on open, the rules text and the participants paged in
 * as the scroll view hits bottom. For a player who did not join it covers the locked dialog and
 * the hidden list. openFromRow replays the intent that the row click recorded, so the details
 * screen gets the same extras the list sends.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.texts;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velbeto.extremetour.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Match details, opened from a row of the match list. */
@RunWith(RobolectricTestRunner.class)
public class MatchDetailsTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = server();
        logIn("rahim", "rahim123");
    }

    /** The details of the freefire list's row, as a tap on it opens them. */
    private MatchDetails openFromRow(int position) {
        MatchActivity list = MatchActivityTest.open("freefire", "Full Map Matches");
        MatchActivityTest.row(list, position).performClick();
        // The started intent is taken from the shadow application and built through setup, running
        // creation to resume with the list's extras.
        return Robolectric.buildActivity(MatchDetails.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aJoinedPlayerSeesHeaderRoomDialogRulesAndParticipantsPageByPage() {
        // Fills match 101 to all 48 spots, so its participants span more than one page.
        server.fillMatch(101);
        MatchDetails details = openFromRow(1);
        // The date line is read back from the intent's timeanddate extra, so the check does not
        // depend on when the test runs.
        assertTrue(texts(details.findViewById(R.id.scroll_view)).startsWith("Full Map Solo Opener\n"
                + details.getIntent().getStringExtra("timeanddate") + "\nPaid\nMobile\nBermuda\n300 TK\n5 TK\n20 TK\n"));

        // The room dialog is already showing when the screen opens, with no click, because this
        // player joined.
        Dialog room = ShadowDialog.getLatestDialog();
        assertEquals("Full Map Solo Opener\nRoom details are now available:\n5551234\nff101\nClose\n",
                texts(room.getWindow().getDecorView()));
        room.findViewById(R.id.copy_room_id_button).performClick();
        assertEquals("5551234", clipboard());
        assertEquals("Room ID copied!", ShadowToast.getTextOfLatestToast());
        room.findViewById(R.id.copy_room_pass_button).performClick();
        assertEquals("ff101", clipboard());
        room.findViewById(R.id.room_close_button).performClick();
        assertFalse(room.isShowing());

        TextView rules = details.findViewById(R.id.txt_rules);
        // The rules load separately; waiting for a later sentence makes sure the full text is in
        // before its start is checked.
        waitFor(() -> rules.getText().toString().contains("Prize money is added"));
        assertTrue(rules.getText().toString().startsWith("Join the room on time. The room opens 10 minutes before the start."));
        assertTrue(rules.getText().toString().contains("No hacks, no emulators"));
        assertEquals(View.GONE, details.findViewById(R.id.rules_header_layout).getVisibility());

        // The first page holds 25 of the 48 participants.
        waitFor(() -> details.participantsAdapter.getItemCount() == 25);
        assertEquals("Registered Participants", details.txtPlayerLabel.getText().toString());
        // Each pass gives the looper 100 ms before scrolling to the bottom. The 23 left come in
        // one more page, so the third pass requests nothing, which is why there are only two hits.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            details.scrollView.scrollTo(0, 100_000);
            waitFor(() -> !details.paginator.loading);
        }
        assertEquals(48, details.participantsAdapter.getItemCount());
        // The name is read from the backing list, not from a bound view.
        assertEquals("RahimFF", details.registeredPlayerList.get(0).playerName);
        assertEquals(2, server.hits("/get_participants.php"));
    }

    @Test
    public void aPlayerWhoDidNotJoinGetsTheLockedDialogWithTheServersText() {
        MatchDetails details = openFromRow(2);
        // The label changes to the locked text once the server's answer for this unjoined match is
        // applied.
        waitFor(() -> "Participants Locked".equals(details.txtPlayerLabel.getText().toString()));
        Dialog locked = ShadowDialog.getLatestDialog();
        assertEquals("Join this match to see its participants.",
                ((TextView) locked.findViewById(R.id.locked_dialog_message)).getText().toString());
        assertEquals(View.GONE, details.recyclerView.getVisibility());
        locked.findViewById(R.id.locked_dialog_button).performClick();
        assertFalse(locked.isShowing());
        // Exactly one dialog has been shown in total, so no room dialog appeared beside the locked
        // one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private String clipboard() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
