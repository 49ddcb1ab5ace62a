/*
 * Drives the transaction history screen against the stub server. Each chip loads the caller's
 * history of one type, newest first, a page at a time, and the shown list is compared with the
 * server's own record for rahim. Further checks cover three cases: nothing is requested before a
 * chip is picked, switching chips during a request leaves only the newer chip's rows, and an empty
 * type shows the No History Found text and toast with the list and spinner hidden.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velbeto.extremetour.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AllTransactionViewTest {

    @Test
    public void eachChipListsTheCallersRowsOfItsTypeAndScrollingLoadsTheNextPage() {
        StubServer server = server();
        // Adds ten AddMoney rows, BKNEW1 to BKNEW10, with amounts 101 to 110. With rahim's two
        // existing AddMoney rows this makes the twelve expected after scrolling.
        for (int i = 1; i <= 10; i++) {
            server.addHistory("rahim", "AddMoney", "BKNEW" + i, 100 + i);
        }
        logIn("rahim", "rahim123");
        AllTransactionView history = Robolectric.buildActivity(AllTransactionView.class).setup().get();

        history.findViewById(R.id.chip_add_money).performClick();
        // Ten rows arrive at first, so the first page holds ten.
        waitFor(() -> history.transactions.size() == 10);
        View first = history.recyclerView.getLayoutManager().findViewByPosition(0);
        // BKNEW10, the last one added with amount 110, must be shown first.
        assertEquals("TxnID: BKNEW10", ((TextView) first.findViewById(R.id.transaction_txn_id)).getText().toString());
        assertEquals("BDT 110", ((TextView) first.findViewById(R.id.transaction_amount)).getText().toString());

        // Scrolling to the last loaded row makes the screen fetch the next page, which brings the
        // remaining two rows.
        history.recyclerView.scrollToPosition(9);
        waitFor(() -> history.transactions.size() == 12);
        assertEquals(txnIds(server, "AddMoney"), shownTxnIds(history));

        history.findViewById(R.id.chip_match_entry).performClick();
        waitFor(() -> history.transactions.size() == 2);
        assertEquals(txnIds(server, "MatchEntry"), shownTxnIds(history)); // not sumon's or nadia's entries

        history.findViewById(R.id.chip_withdraw).performClick();
        waitFor(() -> history.transactions.size() == 1);
        assertEquals("WD0900", history.transactions.get(0).txnId);
        assertEquals("Withdraw", history.transactions.get(0).type);
    }

    @Test
    public void nothingLoadsBeforeAChipAndAChipChangedMidRequestListsOnlyItsOwnRows() throws Exception {
        StubServer server = server();
        logIn("rahim", "rahim123");
        AllTransactionView history = Robolectric.buildActivity(AllTransactionView.class).setup().get();
        // A second of main-looper time lets any start-up load run; zero hits then proves none is
        // made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, server.hits("/get_myhistory.php"));

        history.findViewById(R.id.chip_add_money).performClick();
        // Clicked back to back, so the add-money request is still pending when withdraw is picked.
        history.findViewById(R.id.chip_withdraw).performClick();
        waitFor(() -> history.transactions.size() == 1 && !history.loading);
        // A late add-money reply would land during this pause and the main-looper drain. The list
        // must still hold only the withdraw row.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("WD0900"), shownTxnIds(history));
    }

    @Test
    public void aTypeWithoutRowsShowsNoHistoryFound() {
        server();
        // karim is used because the withdraw chip gives him no rows.
        logIn("karim", "karim123");
        AllTransactionView history = Robolectric.buildActivity(AllTransactionView.class).setup().get();

        history.findViewById(R.id.chip_withdraw).performClick();
        waitFor(() -> history.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("No History Found", history.emptyView.getText().toString());
        assertEquals("No History Found", ShadowToast.getTextOfLatestToast());
        // The list and the loading view are both hidden, so only the empty text shows.
        assertEquals(View.GONE, history.recyclerView.getVisibility());
        assertEquals(View.GONE, history.loadingView.getVisibility());
    }

    private static List<String> txnIds(StubServer server, String type) {
        return server.history("rahim", type).stream().map(h -> h.txnid).collect(Collectors.toList());
    }

    private static List<String> shownTxnIds(AllTransactionView history) {
        return history.transactions.stream().map(t -> t.txnId).collect(Collectors.toList());
    }
}
