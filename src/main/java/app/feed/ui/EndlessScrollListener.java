/*
 * Pages an endless list. On every scroll, three counters decide whether a load is pending and
 * whether the end is close enough to ask for the next page.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore with the next page number once the last visible row comes within a few rows of
 * the end, and not again until the list has grown. resetState starts counting again from page 0.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
  private final LinearLayoutManager layoutManager;
  /**
   * This is how many rows from the end the next page is requested. It is multiplied by the span
   * count for grids.
   */
  private int visibleThreshold = 5;
  private int currentPage = 0;
  private int previousTotalItemCount = 0;
  private boolean loading = true;

  public EndlessScrollListener(LinearLayoutManager layoutManager)
  {
    this.layoutManager = layoutManager;
    if (layoutManager instanceof GridLayoutManager) {
      // With 3 spans the threshold becomes 15 rows, about five lines of the grid.
      visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
    }
  }

  public abstract void onLoadMore(int page);

  @Override
  public void onScrolled(RecyclerView view, int dx, int dy)
  {
    int totalItemCount = layoutManager.getItemCount();
    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

    // the list shrank (a reload): start over
    if (totalItemCount < previousTotalItemCount) {
      currentPage = 0;
      previousTotalItemCount = totalItemCount;
      // An emptied list keeps waiting until rows arrive. A shorter list that still has rows may
      // ask for page 1 at once.
      loading = totalItemCount == 0;
    }
    // Growth past the last recorded size means the pending page has landed, so requests are
    // allowed again.
    if (loading && totalItemCount > previousTotalItemCount) {
      loading = false;
      previousTotalItemCount = totalItemCount;
    }
    // With 20 rows and a threshold of 5, this fires when the last visible position reaches 16,
    // since 16 + 5 > 20. Loading then blocks repeats until the count grows.
    if (!loading && lastVisibleItem + visibleThreshold > totalItemCount) {
      currentPage++;
      loading = true;
      onLoadMore(currentPage);
    }
  }

  public void resetState()
  {
    currentPage = 0;
    previousTotalItemCount = 0;
    loading = true;
  }
}
