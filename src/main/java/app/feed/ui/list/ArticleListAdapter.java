package app.feed.ui.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateFormatter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * The rows of the article list. A null at index 0 is the header row, every other null a placeholder
 * row (the ad stand-in of non-pro builds). Items are bound into itemLayout, and the lead row (the
 * first item) into secondLayout when the fragment asks for one. Item rows take their layout id as
 * view type, so rows of different layouts never share a holder in the app's shared view pool.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.RowHolder>
{
  public static final int TYPE_HEADER = -2;
  public static final int TYPE_PLACEHOLDER = -1;

  private final ApplicationContext app;
  private final List<FeedItem> items;
  private final Hashtable<Long, Feed> feedMap;
  private final int itemLayout;
  private final int leadLayout;
  private final int spacing;
  private final boolean gridRows;
  private final boolean compact;
  private final int accentColor;

  /**
   * module, moduleMap and spanCount are taken as the fragment passes them; the rows need none of
   * them. secondLayout is -1 when there is none; leadRow puts the first item in it.
   */
  public ArticleListAdapter(ApplicationContext app, List<FeedItem> items, com.appyet.data.Module module,
                            Hashtable<Long, Feed> feedMap, Hashtable<Long, com.appyet.data.Module> moduleMap,
                            int itemLayout, int secondLayout, int spacing, boolean gridRows, boolean leadRow,
                            String layoutName, int accentColor, int spanCount)
  {
    this.app = app;
    this.items = items != null ? items : new ArrayList<FeedItem>();
    this.feedMap = feedMap;
    this.itemLayout = itemLayout;
    this.leadLayout = leadRow ? secondLayout : -1;
    this.spacing = spacing;
    this.gridRows = gridRows;
    this.compact = "GRID_COMPACT".equals(layoutName);
    this.accentColor = accentColor;
  }

  public FeedItem getFeedItem(int position)
  {
    return position >= 0 && position < items.size() ? items.get(position) : null;
  }

  public List<FeedItem> getItems()
  {
    return items;
  }

  /** Pauses Fresco's image loading while the list is away, and resumes it. */
  public void setPaused(boolean paused)
  {
    if (paused) {
      Fresco.getImagePipeline().pause();
    } else {
      Fresco.getImagePipeline().resume();
    }
  }

  /**
   * Puts the item in the row holding the same article and re-binds that row in its own holder (the
   * payload), so no cross-fade ends over the read alpha.
   */
  public void updateItem(FeedItem feedItem)
  {
    int index = indexOf(feedItem);
    if (index >= 0) {
      items.set(index, feedItem);
      notifyItemChanged(index, feedItem);
    }
  }

  public void appendItems(List<FeedItem> more)
  {
    int start = items.size();
    items.addAll(more);
    notifyItemRangeInserted(start, more.size());
  }

  public void removeItem(FeedItem feedItem)
  {
    int index = indexOf(feedItem);
    if (index >= 0) {
      items.remove(index);
      notifyItemRemoved(index);
    }
  }

  public void replaceItems(List<FeedItem> newItems)
  {
    List<FeedItem> copy = new ArrayList<>(newItems);
    items.clear();
    items.addAll(copy);
    notifyDataSetChanged();
  }

  private int indexOf(FeedItem feedItem)
  {
    if (feedItem == null) {
      return -1;
    }
    for (int i = 0; i < items.size(); i++) {
      FeedItem row = items.get(i);
      if (row == feedItem || (row != null && row.getFeedItemId() != null && row.getFeedItemId().equals(feedItem.getFeedItemId()))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int getItemCount()
  {
    return items.size();
  }

  @Override
  public int getItemViewType(int position)
  {
    if (items.get(position) == null) {
      return position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
    }
    return (position == 1 && leadLayout != -1) ? leadLayout : itemLayout;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    int layout = viewType == TYPE_HEADER ? R.layout.feeditem_header
            : viewType == TYPE_PLACEHOLDER ? R.layout.feeditem_placeholder : viewType;
    View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    if (viewType != TYPE_HEADER && viewType != TYPE_PLACEHOLDER) {
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      int side = gridRows ? spacing / 2 : spacing;
      lp.setMargins(side, spacing / 2, side, spacing / 2);
    }
    return new RowHolder(view);
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    FeedItem item = items.get(position);
    if (item == null || holder.title == null) {
      return;
    }

    holder.title.setText(item.getTitle());
    Long playing = item.getFeedItemId();
    item.isPlaying = playing != null && playing.equals(app.playingFeedItemId);
    item.playState = app.playState;
    if (item.isPlaying) {
      holder.title.setTextColor(accentColor);
    } else {
      holder.title.setTextColor(holder.titleColor);
    }
    holder.itemView.setAlpha(item.getIsRead() ? 0.5f : 1f);

    Feed feed = item.getFeed();
    if (feed != null && feedMap != null && feedMap.get(feed.getFeedId()) != null) {
      feed = feedMap.get(feed.getFeedId());
    }
    holder.feed.setText(feed != null ? feed.getTitle() : null);
    holder.date.setText(item.getPubDate() != null ? DateFormatter.format(app, item.getPubDate(), TimeZone.getDefault()) : null);
    holder.feed.setVisibility(compact ? View.GONE : View.VISIBLE);
    holder.date.setVisibility(compact ? View.GONE : View.VISIBLE);

    holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
    holder.star.setTextColor(accentColor);

    String state = stateText(item);
    holder.download.setText(state);
    holder.download.setVisibility(state != null ? View.VISIBLE : View.GONE);

    if (TextUtils.isEmpty(item.getImageLink())) {
      holder.image.setVisibility(View.GONE);
    } else {
      holder.image.setVisibility(View.VISIBLE);
      holder.image.setImageURI(item.getImageLink());
    }
  }

  /** The row's download or playing state, or null when it has none to show. */
  private String stateText(FeedItem item)
  {
    if (item.isPlaying) {
      return app.getString(R.string.list_playing);
    }
    if (item.getEnclosureLink() == null) {
      return null;
    }
    switch (item.DownloadState) {
      case Download.STATE_QUEUED:
        return app.getString(R.string.list_download_queued);
      case Download.STATE_STOPPED:
        return app.getString(R.string.list_download_paused);
      case Download.STATE_DOWNLOADING:
        return app.getString(R.string.list_downloading, Math.max(0, (int) item.PercentDownloaded));
      case Download.STATE_COMPLETED:
        return app.getString(R.string.list_downloaded);
      case Download.STATE_FAILED:
        return app.getString(R.string.list_download_failed);
      default:
        return null;
    }
  }

  public static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView feed;
    final TextView date;
    final TextView star;
    final TextView download;
    final SimpleDraweeView image;
    final int titleColor;

    RowHolder(View view)
    {
      super(view);
      title = view.findViewById(R.id.feeditem_title);
      feed = view.findViewById(R.id.feeditem_feed);
      date = view.findViewById(R.id.feeditem_date);
      star = view.findViewById(R.id.feeditem_star);
      download = view.findViewById(R.id.feeditem_download);
      image = view.findViewById(R.id.feeditem_image);
      titleColor = title != null ? title.getCurrentTextColor() : 0;
    }
  }
}
