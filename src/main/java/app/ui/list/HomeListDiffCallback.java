package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.ListDataProvider;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two module lists: rows are the same when type, title and module id match, and
 * unchanged when subtitle, badge, selection and images are equal too.
 */
public class HomeListDiffCallback extends DiffUtil.Callback {
    private final List<ListDataProvider.ListItem> newItems;
    private final List<ListDataProvider.ListItem> oldItems;

    public HomeListDiffCallback(List<ListDataProvider.ListItem> newItems, List<ListDataProvider.ListItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ListDataProvider.ListItem o = oldItems.get(oldItemPosition);
        ListDataProvider.ListItem n = newItems.get(newItemPosition);
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title) && Objects.equals(o.moduleId, n.moduleId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ListDataProvider.ListItem o = oldItems.get(oldItemPosition);
        ListDataProvider.ListItem n = newItems.get(newItemPosition);
        return o.selected == n.selected && Objects.equals(o.subtitle, n.subtitle)
                && Objects.equals(o.badgeText, n.badgeText) && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
