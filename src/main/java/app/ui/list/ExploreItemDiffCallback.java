package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.ExploreScreen;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two explore lists: rows are the same when type, title and link match, and unchanged
 * when badge, selection and images are equal too.
 */
public class ExploreItemDiffCallback extends DiffUtil.Callback {
    private final List<ExploreScreen.ExploreItem> newItems;
    private final List<ExploreScreen.ExploreItem> oldItems;

    public ExploreItemDiffCallback(List<ExploreScreen.ExploreItem> newItems, List<ExploreScreen.ExploreItem> oldItems) {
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
        ExploreScreen.ExploreItem o = oldItems.get(oldItemPosition);
        ExploreScreen.ExploreItem n = newItems.get(newItemPosition);
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title) && Objects.equals(o.link, n.link);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ExploreScreen.ExploreItem o = oldItems.get(oldItemPosition);
        ExploreScreen.ExploreItem n = newItems.get(newItemPosition);
        return o.selected == n.selected && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
