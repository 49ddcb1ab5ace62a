/*
 * Tracks paging for one list. canLoad checks and also claims the single in-flight slot. The caller
 * then requests nextPage with pageSize, and finishes with onPageLoaded on success or stopLoading
 * on failure. Without either call, canLoad keeps returning false.
 */
package pagination;

/**
 * Page-number paging: after reset the next page is 1, each loaded page moves it on by one, and
 * loading stops once the server reports no more (or sends an empty page).
 */
public final class PaginationState {
    public final int pageSize;
    /**
     * Starts at 1. It is not advanced on failure, so after stopLoading the same page is requested
     * again.
     */
    public int nextPage = 1;
    public boolean hasMore = true;
    public boolean loading = false;

    public PaginationState(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * True when another page may be requested; it then counts as loading until onPageLoaded or
     * stopLoading.
     */
    public final boolean canLoad() {
        if (loading || !hasMore) {
            return false;
        }
        loading = true;
        return true;
    }

    /**
     * The page number to request next; this is the server's page argument.
     */
    public final int nextPage() {
        return nextPage;
    }

    public final int pageSize() {
        return pageSize;
    }

    public final boolean hasMore() {
        return hasMore;
    }

    /**
     * Example: with nextPage 2, received 20 and hasMore true, nextPage becomes 3 and paging stays
     * open. With received 0, paging ends even though the server reported more.
     */
    public final void onPageLoaded(int received, boolean hasMore) {
        nextPage++;
        this.hasMore = hasMore && received > 0;
        loading = false;
    }

    public final void stopLoading() {
        loading = false;
    }

    /**
     * Back to page 1, paging open and nothing in flight, so the next canLoad returns true.
     */
    public final void reset() {
        nextPage = 1;
        hasMore = true;
        loading = false;
    }
}
