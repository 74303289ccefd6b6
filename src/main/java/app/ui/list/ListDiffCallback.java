package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff of two lists of rows: subclasses say when two rows are the same row and when its contents
 * are unchanged.
 */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    private final List<T> newItems;
    private final List<T> oldItems;

    protected ListDiffCallback(List<T> newItems, List<T> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    protected abstract boolean same(T o, T n);

    protected abstract boolean unchanged(T o, T n);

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
        return same(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return unchanged(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }
}
