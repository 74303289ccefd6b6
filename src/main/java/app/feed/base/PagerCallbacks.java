package app.feed.base;

/**
 * Called on a page when its bottom tab is selected.
 */
public interface PagerCallbacks {
    void onBottomTabSelected();
}
