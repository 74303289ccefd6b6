/*
 * Keeps one binder per RecyclerView in a view tag, so attach either finds that binder or creates
 * and tags a new one. The listeners live on the binder. Every row gets the same two shared view
 * listeners, set on rows already present when a listener is set and on rows attached later. Each
 * listener looks up the row's adapter position at tap time.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.effortlessenglishpodcast.androidapp.R;

/**
 * Gives a RecyclerView item taps and long presses: each row attached to the list gets click
 * listeners that report the row's adapter position. attach returns the binder the list already has.
 */
public class RecyclerClickBinder
{
  public interface OnItemClickListener
  {
    void onItemClicked(RecyclerView recyclerView, int position, View v);
  }

  public interface OnItemLongClickListener
  {
    boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
  }

  private final RecyclerView recyclerView;
  private OnItemClickListener onItemClickListener;
  private OnItemLongClickListener onItemLongClickListener;

  /**
   * One instance is shared by all rows. The position is looked up on each tap, so a recycled view
   * reports the row it shows now.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int position = recyclerView.getChildAdapterPosition(v);
      // NO_POSITION comes from a view that is being removed or is not yet bound, and such taps are
      // dropped.
      if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
        onItemClickListener.onItemClicked(recyclerView, position, v);
      }
    }
  };

  private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      int position = recyclerView.getChildAdapterPosition(v);
      // Returns false, leaving the press unconsumed, when no listener is set, the position is
      // unknown or the listener declines.
      return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
              && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
    }
  };

  private RecyclerClickBinder(RecyclerView recyclerView)
  {
    this.recyclerView = recyclerView;
    // attach checks this tag, so the constructor runs at most once per list, and attach is its
    // only caller.
    recyclerView.setTag(R.id.list_click_binder, this);
    recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
      @Override
      public void onChildViewAttachedToWindow(View view) {
        // Rows attached before any listener was set are skipped here. The setters wire rows
        // already on screen.
        if (onItemClickListener != null) {
          view.setOnClickListener(clickListener);
        }
        if (onItemLongClickListener != null) {
          view.setOnLongClickListener(longClickListener);
        }
      }

      @Override
      public void onChildViewDetachedFromWindow(View view) {
      }
    });
  }

  public static RecyclerClickBinder attach(RecyclerView recyclerView)
  {
    RecyclerClickBinder binder = (RecyclerClickBinder) recyclerView.getTag(R.id.list_click_binder);
    return binder != null ? binder : new RecyclerClickBinder(recyclerView);
  }

  public RecyclerClickBinder setOnItemClickListener(OnItemClickListener listener)
  {
    onItemClickListener = listener;
    // Current children are wired at once, because the attach callback only fires for rows attached
    // from now on.
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      recyclerView.getChildAt(i).setOnClickListener(clickListener);
    }
    // Returns this so the call can be chained after attach.
    return this;
  }

  public RecyclerClickBinder setOnItemLongClickListener(OnItemLongClickListener listener)
  {
    onItemLongClickListener = listener;
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      recyclerView.getChildAt(i).setOnLongClickListener(longClickListener);
    }
    return this;
  }
}
