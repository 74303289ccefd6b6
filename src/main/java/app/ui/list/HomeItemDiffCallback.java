package app.ui.list;

import app.feed.ui.HomeScreen;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two home lists: rows are the same when both are headers or carry the same feed id, and
 * unchanged when title, badge and images are equal.
 */
public class HomeItemDiffCallback extends ListDiffCallback<HomeScreen.HomeItem> {
    public HomeItemDiffCallback(List<HomeScreen.HomeItem> newItems, List<HomeScreen.HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean same(HomeScreen.HomeItem o, HomeScreen.HomeItem n) {
        return o.isHeader == n.isHeader && Objects.equals(o.id, n.id);
    }

    @Override
    protected boolean unchanged(HomeScreen.HomeItem o, HomeScreen.HomeItem n) {
        return Objects.equals(o.title, n.title) && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
