/*
 * Counts pages and calls onLoadMore once per page. After a call, loading stays true until the
 * layout manager reports more items than before. Only then can a downward scroll that brings the
 * last visible row within five of the end ask for the next page. reset clears the counters for a
 * fresh list.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when a downward scroll comes near the end of what is loaded. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int previousTotal;
    private boolean loading;
    private int currentPage;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Upward scrolls and scrolls that are only sideways never load.
        if (dy <= 0) {
            return;
        }
        int total = layoutManager.getItemCount();
        // A page that adds no items leaves loading true, so no further page is asked for until
        // reset.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example: with 20 items and row 15 the last visible, 15 + 5 >= 20, so page 1 is asked
        // for.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /** Starts over, as after a reload. */
    public void reset() {
        previousTotal = 0;
        loading = false;
        currentPage = 0;
    }

    public abstract void onLoadMore(int page);
}
