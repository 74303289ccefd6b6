package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.HomeScreen;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two home lists: rows are the same when both are headers or carry the same feed id, and
 * unchanged when title, badge and images are equal.
 */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    private final List<HomeScreen.HomeItem> newItems;
    private final List<HomeScreen.HomeItem> oldItems;

    public HomeItemDiffCallback(List<HomeScreen.HomeItem> newItems, List<HomeScreen.HomeItem> oldItems) {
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
        HomeScreen.HomeItem o = oldItems.get(oldItemPosition);
        HomeScreen.HomeItem n = newItems.get(newItemPosition);
        return o.isHeader == n.isHeader && Objects.equals(o.id, n.id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HomeScreen.HomeItem o = oldItems.get(oldItemPosition);
        HomeScreen.HomeItem n = newItems.get(newItemPosition);
        return Objects.equals(o.title, n.title) && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
