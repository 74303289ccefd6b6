package app.ui.list;

import app.feed.ui.ListDataProvider;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two module lists: rows are the same when type, title and module id match, and
 * unchanged when subtitle, badge, selection and images are equal too.
 */
public class HomeListDiffCallback extends ListDiffCallback<ListDataProvider.ListItem> {
    public HomeListDiffCallback(List<ListDataProvider.ListItem> newItems, List<ListDataProvider.ListItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean same(ListDataProvider.ListItem o, ListDataProvider.ListItem n) {
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title) && Objects.equals(o.moduleId, n.moduleId);
    }

    @Override
    protected boolean unchanged(ListDataProvider.ListItem o, ListDataProvider.ListItem n) {
        return o.selected == n.selected && Objects.equals(o.subtitle, n.subtitle)
                && Objects.equals(o.badgeText, n.badgeText) && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
