package app.ui.list;

import app.feed.ui.ExploreScreen;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two explore lists: rows are the same when type, title and link match, and unchanged
 * when badge, selection and images are equal too.
 */
public class ExploreItemDiffCallback extends ListDiffCallback<ExploreScreen.ExploreItem> {
    public ExploreItemDiffCallback(List<ExploreScreen.ExploreItem> newItems, List<ExploreScreen.ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean same(ExploreScreen.ExploreItem o, ExploreScreen.ExploreItem n) {
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title) && Objects.equals(o.link, n.link);
    }

    @Override
    protected boolean unchanged(ExploreScreen.ExploreItem o, ExploreScreen.ExploreItem n) {
        return o.selected == n.selected && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
