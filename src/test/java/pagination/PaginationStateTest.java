/*
 * Checks PaginationState with a page size of 25. A stopped load must not advance the page, and
 * while a page loads no second load may start. The loop must also end after the server reports
 * that no pages remain.
 */
package pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PaginationStateTest {

    /** Driven as MatchDetails.fetchParticipants drives it: nextPage() is the page sent to the server. */
    @Test
    public void requestsPagesOneTwoThreeAndStopsWhenTheServerHasNoMore() {
        PaginationState paginator = new PaginationState(25);
        paginator.reset();
        List<Integer> pagesSent = new ArrayList<>();

        // a failed first request is retried with the same page
        assertTrue(paginator.canLoad());
        // stopLoading without calling nextPage stands for a failed request, so the first page sent
        // below must still be 1.
        paginator.stopLoading();

        // These are the server's answers for pages 1 to 3: more, more, then none. That last answer
        // makes canLoad false and ends the loop.
        boolean[] hasMore = {true, true, false};
        for (int i = 0; paginator.canLoad(); i++) {
            pagesSent.add(paginator.nextPage());
            assertFalse("no second request while a page loads", paginator.canLoad());
            // A page reported as having more is full (25 rows). The last page is short, with 7
            // rows.
            paginator.onPageLoaded(hasMore[i] ? 25 : 7, hasMore[i]);
        }

        assertEquals(Arrays.asList(1, 2, 3), pagesSent);
        assertFalse(paginator.hasMore());
    }
}
