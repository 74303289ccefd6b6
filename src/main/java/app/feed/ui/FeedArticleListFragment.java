package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.base.PagerCallbacks;
import app.feed.base.ThemedBottomSheetDialog;
import app.core.common.AsyncTaskBase;
import app.feed.util.DimensionUtils;
import app.core.common.MenuIconTinter;
import app.feed.common.NameFormatter;
import app.feed.content.ListEnums;
import app.feed.helper.ActivityUtils;
import app.feed.model.FeedGroupData;
import app.feed.parser.fetch.AtomFetcher;
import app.feed.parser.fetch.FetchResult;
import app.feed.parser.fetch.RdfFetcher;
import app.feed.parser.fetch.RssFetcher;
import app.feed.receiver.DownloadEventReceiver;
import app.feed.receiver.TabCallbacks;
import app.feed.ui.list.ArticleListAdapter;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtil;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each implemented interface lets one widget or host call straight back into this fragment: the
 * search view, the swipe layout, the observable recycler, the pager or tab host, and
 * PlaybackSpeedFragment, whose onLayoutChanged callback swaps the row layout.
 */
public class FeedArticleListFragment extends Fragment
  implements TabCallbacks, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, PagerCallbacks, PlaybackSpeedFragment.Listener
{
  public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
  /**
   * Bundle key for the layout manager state that onSaveInstanceState writes and
   * onViewStateRestored reads back into listState.
   */
  private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
  /**
   * Bundle keys for pauseOnFling and pauseOnScroll; onSaveInstanceState writes both and
   * onActivityCreated restores each one only if its key is present.
   */
  private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
  private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
  public AppBarLayout appBarLayout;
  /**
   * Set in onCreate from dpToPx of 0 dp. setupLayout and insertPlaceholderRows add twice this
   * value to their width thresholds, so both methods reach the same column count.
   */
  public int baseSpacing;
  /**
   * Registered on the activity's bottom_sheet_frame in onResume and removed in onPause. A bottom
   * sheet that hides or collapses reloads the list; exceptions are logged, not thrown.
   */
  public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onStateChanged(View bottomSheet, int newState) {
      try {
        // Both end states call startRefresh, and startRefresh ignores a call while the current
        // RefreshItemsTask is still unfinished, so quick state changes cannot start two loads.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          startRefresh();
        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
          startRefresh();
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
    }
  };
  public ApplicationContext app;
  public ArticleListAdapter adapter;
  public int cardWidth;
  /**
   * Posts only the first refreshRunnable from onResume; later polls are posted on the fragment
   * view. onPause clears all of its messages.
   */
  public Handler delayHandler = new Handler();
  public DownloadEventReceiver downloadReceiver;
  public TextView emptyView;
  public int gridSpacing;
  /**
   * Used by onRefresh to turn the swipe spinner off one second after a pull, however long the
   * reload takes.
   */
  public final Handler handler = new Handler();
  /**
   * True unless the HideTabStrip argument says otherwise; when true, onActivityCreated hides the
   * activity's tab strip.
   */
  public boolean hideTabStrip = true;
  /**
   * Id of the item to scroll back to. onConfigurationChanged captures it, and scrollToLastItem
   * uses it once and then clears it.
   */
  public Long lastFeedItemId;
  /**
   * At most one load-more runs at a time; the scroll listener starts a new task only when this one
   * is null, pending or finished.
   */
  public LoadMoreTask loadMoreTask = null;
  /**
   * Saved layout manager state. setupLayout applies it to the next manager it builds and then sets
   * it back to null, so one saved state is restored at most once.
   */
  public Parcelable listState;
  public FeedItemOpenListener listener;
  /**
   * Feed id to Feed, refilled by RefreshItemsTask and also published as app.contentCache.feeds;
   * LoadModuleTask uses it to find an item's module.
   */
  public Hashtable<Long, Feed> feedMap;
  public List<String> previewImages;
  /**
   * Module id to module, filled by RefreshItemsTask; the current module is looked up here by
   * moduleId.
   */
  public Hashtable<Long, com.appyet.data.Module> moduleMap;
  public ListEnums.DisplayType displayType;
  /**
   * After a refresh, the number of loaded items before any null rows or the header are added;
   * after a load-more, the adapter's full row count.
   */
  public int itemCount = 0;
  public MainActivity mainActivity;
  /**
   * Rows the first query fetches, never below 50. Later pages start at offset pageSize plus 50 for
   * each page already loaded after it.
   */
  public long pageSize;
  /**
   * Set by onPause. The next onResume then runs startUpdate once to pull in changes made while the
   * fragment was hidden.
   */
  public boolean paused = false;
  /**
   * Last orientation seen; -1 until onActivityCreated reads it. onResume and
   * onConfigurationChanged compare against it to decide whether to rebuild the layout.
   */
  public int orientation = -1;
  /**
   * Only saved and restored here; no shown code reads either flag.
   */
  public boolean pauseOnFling = true;
  public boolean pauseOnScroll = false;
  public TextView searchBarView;
  public String previewLink;
  public String previewTitle;
  public String searchTerm;
  public SearchView searchView;
  /**
   * Null in the All view, where the arguments carry no DisplayType.
   */
  public Long moduleId = null;
  public com.appyet.data.Module module;
  public MenuItem searchMenuItem = null;
  /**
   * Number of spinner requests that have not yet been ended. showRefreshDelayed adds one, and
   * scheduleStopRefresh resets it to zero.
   */
  public int refreshCount = 0;
  public ObservableRecyclerView recyclerView;
  public MultiSwipeRefreshLayout swipeRefresh;
  public RefreshItemsTask refreshTask;
  public UpdateItemsTask updateTask;
  public TabLayout tabLayout;
  public RelativeLayout tabFrame;
  /**
   * Count of 50-row pages LoadMoreTask has appended since the last refresh; RefreshItemsTask and a
   * re-created scroll listener reset it to 0.
   */
  public int page = 0;
  /**
   * Starts true here but onCreate sets it to false. It becomes true once a page comes back empty
   * or with fewer than 50 rows, which stops LoadMoreTask from querying.
   */
  public boolean endReached = true;

  public FeedArticleListFragment() {
  }

  /**
   * Positions are adapter positions, so they count the header and any null rows; the result is
   * null for those rows.
   */
  public final FeedItem getFeedItemAt(int position) {
    return adapter.getFeedItem(position);
  }

  /**
   * Returns the position unchanged; the context menu and the bottom sheet menu both route their
   * positions through it.
   */
  public final int resolvePosition(int position) {
    return (position);
  }

  /**
   * Bound by setupGridItemListeners; a tap opens the items at the tapped position through the host
   * activity.
   */
  private void onGridItemClick(RecyclerView recyclerView, int position, View v)
  {
    FeedArticleListFragment.this.openItemList(position);
  }

  /**
   * Returning true consumes the long press so no click follows it.
   */
  private boolean onGridItemLongClick(RecyclerView recyclerView, int position, View v)
  {
    FeedArticleListFragment.this.showItemMenu(position);
    return true;
  }

  /**
   * Checking first avoids a redundant setRefreshing(false) when no spinner is showing.
   */
  private void hideSwipeRefresh()
  {
    if (swipeRefresh.isRefreshing())
      swipeRefresh.setRefreshing(false);
  }

  /**
   * Zeroing the counter makes any showRefreshDelayed runnable still waiting see 0 and skip the
   * spinner. A task that ends 200 ms after starting therefore never shows the spinner, and any
   * spinner already shown is hidden after 500 ms.
   */
  public final void scheduleStopRefresh()
  {
    refreshCount = 0;
    swipeRefresh.postDelayed(() -> hideSwipeRefresh(), 500L);
  }

  /**
   * Must run after searchView is taken from the menu item in onCreateOptionsMenu. It binds the
   * host activity's searchable configuration and makes this fragment the text, close and
   * suggestion listener.
   */
  public final void setupSearchView()
  {
    searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
    searchView.setIconifiedByDefault(true);
    searchView.setQueryHint(getString( R.string.search));

    SearchManager searchManager = (SearchManager)app.getSystemService(Context.SEARCH_SERVICE);
    // Without a SearchManager no searchable info is set, and the view gets no suggestion adapter
    // from it.
    if(searchManager != null) {
      SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
      searchView.setSearchableInfo(sinfo);
    }

    searchView.setOnQueryTextListener(this);
    searchView.setOnCloseListener(this);
    searchView.setOnSuggestionListener(this);
  }

  /**
   * The spinner appears only if no scheduleStopRefresh has run in the 500 ms since this call.
   */
  public final void showRefreshDelayed()
  {
    refreshCount += 1;
    swipeRefresh.postDelayed(new Runnable(){
      @Override
      public void run() {
        if(refreshCount > 0) {
          swipeRefresh.setRefreshing(true);
        }
      }
    }, 500L);
  }

  /**
   * The checked entry is the stored sort order index. Choosing an entry saves it, drops the
   * adapter and reloads the list.
   */
  public final void showSortDialog()
  {
    CharSequence[] items;
    try {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
      items = getResources().getTextArray( R.array.sortarticleby_entries);
      builder.setSingleChoiceItems(items, app.settings.getSortOrder(), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int item)
        {
          app.settings.setSortOrder(item);
          // Clearing both the field and the view's adapter makes RefreshItemsTask's onPostExecute
          // take its setupLayout path and build a new adapter, instead of replacing items in the
          // old one.
          adapter = null;
          recyclerView.setAdapter(null);
          startRefresh();
          dialog.dismiss();
        }
      });
      builder.show();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Called from onRefresh for modules of type Feed; the sync manager receives moduleId and true.
   */
  public final void markModuleAsRead()
  {
    this.app.syncManager.markModuleAsRead(moduleId, true);
  }

  /**
   * Returning false lets the SearchView do its own collapse when closed.
   */
  @Override
  public boolean onClose()
  {
    return false;
  }

  /**
   * Back presses are never consumed here, so the host handles them.
   */
  @Override
  public boolean handleBackPressed()
  {
    return false;
  }

  /**
   * Each toggle creates a new task per call; a failure to start is logged rather than thrown to
   * the caller.
   */
  public final void togglePlayedAt(int position)
  {
    try {
      new TogglePlayedTask(position).execute();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public final void toggleReadAt(int position)
  {
    try {
      new ToggleReadTask(position).execute();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public final void toggleStarAt(int position)
  {
    try {
      new ToggleStarTask(position).execute();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void onDownMotionEvent()
  {
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
  {
  }

  /**
   * Called from onResume and paired with the unregister in onPause. RECEIVER_NOT_EXPORTED means
   * only broadcasts from this app with app.downloadAction reach the receiver, which is built with
   * this fragment.
   */
  public final void registerDownloadReceiver() {
    downloadReceiver = new DownloadEventReceiver(this);
    IntentFilter intentToReceiveFilter = new IntentFilter(app.downloadAction);
    ContextCompat.registerReceiver(getActivity(), downloadReceiver, intentToReceiveFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * UP hides the action bar and media controller, and DOWN shows them. Each state is checked
   * against isActionBarShown so repeated events do not repeat the calls.
   */
  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState)
  {
    if (scrollState == ScrollState.UP) {
      if (mainActivity.isActionBarShown()) {
        mainActivity.hideActionBar(null);
        app.mediaController.hide();
      }
    }
    else if ((scrollState == ScrollState.DOWN) && (!mainActivity.isActionBarShown())) {
      mainActivity.showActionBar(null);
      app.mediaController.show();
    }
  }

  /**
   * Must follow a registerDownloadReceiver; onPause calls it once for each onResume registration.
   */
  public final void unregisterDownloadReceiver() {
    getActivity().unregisterReceiver(downloadReceiver);
  }

  /**
   * Confirming runs UnsubscribeTask and closes the dialog; cancelling only closes it. Any error
   * while building the dialog is logged.
   */
  public final void showUnsubscribeDialog()
  {
    try
    {
      SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
      dialog.setContentText(getResources().getString( R.string.confirm_message));
      dialog.setConfirmText(getResources().getString( R.string.yes).toUpperCase());
      dialog.setCancelText(getResources().getString( R.string.cancel).toUpperCase());
      dialog.setCancelable(true);
      dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
          new UnsubscribeTask().execute();
          sweetAlertDialog.dismiss();
        }
      });
      dialog.setCancelButton(getResources().getString( R.string.cancel), new SweetAlertDialog.OnSweetClickListener(){
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
          sweetAlertDialog.dismiss();
        }
      });
      dialog.show();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Runs once a second over the visible rows. It copies download state and progress from the
   * download tracker, and re-binds rows whose playing flag or play state differs from the app's
   * current playback. After every pass, including one that threw, it reposts itself on the
   * fragment view for as long as that view exists, until onPause drops it.
   */
  public final void updateVisibleItemStates() {
    try {

    // Asked for on every pass, so a tracker that becomes available later is picked up on the next
    // tick.
    DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
      // Every manager setupLayout installs is a GridLayoutManager, which extends
      // LinearLayoutManager, so this cast holds for lists built here.
      LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      // The manager is null between setLayoutManager(null) and the next setupLayout. Returning
      // here also skips the repost at the end, so the poll stops until onResume posts it again.
      if (layoutManager == null) {
        return;
      }

      int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
      int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

      // Only rows now on screen are checked, so a pass costs a few rows rather than the whole
      // list.
      for(int i =  firstVisibleItem ; i <= lastVisibleItem;i++){
        FeedItem ci = adapter.getFeedItem(i);

        // Skips the null header and inserted null rows, and any item without a non-negative id.
        if(ci==null||ci.getFeedItemId()==null||ci.getFeedItemId()<0) continue;

        // Download state is tracked only for items with an enclosure and only when a tracker
        // exists.
        if(ci.getEnclosureLink()!=null && downloadTracker!=null){
          Download download = downloadTracker.getDownload(ci.getMediaUrl());
          if(null!=download){
            // Notifies only when state or percent changed, so an unchanged download causes no
            // rebind. Passing the item as payload allows a partial bind.
            if(ci.DownloadState!=download.state ||
                    ci.PercentDownloaded != download.getPercentDownloaded()){
              ci.DownloadState = download.state;
              ci.PercentDownloaded =  download.getPercentDownloaded();
              adapter.notifyItemChanged(i,ci);
              ErrorLogger.debug("mAdapter: " + i);
            }
          }else{
            // With no tracked download, states -1 and -2 are left as they are; any other state is
            // set to -1 once, after which this branch stops notifying.
            if(ci.DownloadState!=-2 &&
                    ci.DownloadState!=-1) {
              ci.DownloadState = -1;
              adapter.notifyItemChanged(i,ci);
              ErrorLogger.debug("mAdapter: " + i);
            }
          }
        }

        // the playing item changed since the last pass
        if((!ci.isPlaying&&ci.getFeedItemId().equals(app.playingFeedItemId))||
                (ci.isPlaying&&!ci.getFeedItemId().equals(app.playingFeedItemId))
        ){
          // The row is rebound when its playing flag no longer matches whether it is the item the
          // app is playing.
          adapter.notifyItemChanged(i,ci);
          ErrorLogger.debug("mAdapter: " + i);
        }

        // The same item is still playing, but its row shows an older play state.
        if(ci.isPlaying && ci.getFeedItemId().equals(app.playingFeedItemId) && ci.playState!=app.playState){
          adapter.notifyItemChanged(i,ci);
          ErrorLogger.debug("mAdapter: " + i);
        }
      }

    }catch (Exception ex) {
        ErrorLogger.log(ex);
    }

    // Reposting on the view ties the poll to the view's life; with no view the chain ends. onPause
    // removes it from both the handler and the view.
    if(this.getView()!=null)
        this.getView().postDelayed(refreshRunnable, 1000L);

  }
  /**
   * A single instance is posted on both delayHandler and the view, so removeCallbacks in onPause
   * can find it in either place.
   */
  public final Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      updateVisibleItemStates();
    }
  };

  /**
   * Created once per layout manager in setupScrollListener; RefreshItemsTask calls its resetState
   * before each reload.
   */
  public EndlessScrollListener scrollListener;

  /**
   * Both branches build a listener whose onLoadMore starts LoadMoreTask. Only the second branch,
   * reached when a listener already exists, also rebases page and pageSize.
   */
  public final void setupScrollListener() {
    if (null != recyclerView && null!=recyclerView.getLayoutManager()) {
      if (scrollListener == null) {
        scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
          @Override
          public void onLoadMore(int page) {
            // The page argument is not read; LoadMoreTask advances the fragment's own page counter
            // instead.
            if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncTaskBase.TaskStatus.PENDING || loadMoreTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
              loadMoreTask = new LoadMoreTask();
              loadMoreTask.execute();
            }
          }
        };
      } else {
        scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
          @Override
          public void onLoadMore(int page) {
            if(loadMoreTask==null || loadMoreTask.getStatus()==AsyncTaskBase.TaskStatus.PENDING || loadMoreTask.getStatus()==AsyncTaskBase.TaskStatus.FINISHED) {
              loadMoreTask = new LoadMoreTask();
              loadMoreTask.execute();
            }
          }
        };
        // A re-created listener also resets page and pageSize to the items already loaded (the
        // header and placeholder rows aside), with a minimum of 50, so the next page's offset
        // starts after them.
        int loaded = 0;
        if (adapter != null) for (FeedItem item : adapter.getItems()) if (item != null) loaded++;
        // For example, an adapter holding a header, 120 items and 12 null rows counts 120 loaded,
        // so pageSize becomes 120 and the next page's offset is 120 + (1 - 1) * 50 = 120.
        page = 0;
        if(loaded>50)
          pageSize = loaded;
        else
          pageSize = 50;
      }
    }

    // Clearing first keeps exactly one listener attached, since setupLayout calls this method each
    // time it builds a manager.
    recyclerView.clearOnScrollListeners();
    recyclerView.addOnScrollListener(scrollListener);
  }

  /**
   * Removing index 0 until none are left empties the list of decorations whatever their count.
   */
  public final void clearItemDecorations() {
    while (recyclerView.getItemDecorationCount() > 0) {
      recyclerView.removeItemDecorationAt(0);
    }
  }

  /**
   * needAdapter builds a new adapter from feedItems, relayoutUpdate forces a new layout manager,
   * and isNeedScroll scrolls to lastFeedItemId. The adapter is not attached to the view here;
   * callers call setAdapter themselves.
   */
  public final void setupLayout(boolean needAdapter, List<FeedItem> feedItems, boolean isNeedScroll, boolean relayoutUpdate)
  {
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density  = getResources().getDisplayMetrics().density;
    float dpWidth  = outMetrics.widthPixels / density;
    boolean tablet = false;

    if (getActivity() != null) {
      // check screen size
      if (dpWidth >= (640 + baseSpacing * 2 + 20)) {
        tablet = true;
      }
      // The wider threshold sets the same flag, so widths above it get the same span of 2.
      if (dpWidth >= (960 + baseSpacing * 2 + 20)) {
        tablet = true;
      }
    }

    // Every layout below multiplies this base span, so a tablet doubles the columns of each
    // layout.
    int colSpanSize = tablet ? 2 : 1;

    // With no module, none of the layout checks below apply and the default list at the end is
    // used.
    if (null != module) {
      // An empty layout is replaced by the app default and written back to the module, so later
      // calls and insertPlaceholderRows see the same value.
      if (TextUtils.isEmpty(module.getLayout())) {
        module.setLayout(app.settings.getDefaultLayout());
      }

      if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
              || module.getLayout().equals("TILE")) {
        if (app.themeManager.isDarkTheme()) {
          getView().setBackgroundResource( R.color.main_background_dark);
        } else {
          getView().setBackgroundResource( R.color.main_background_light);
        }

        // GRID and GRID_COMPACT use 3 columns on a phone and 6 on a tablet.
        int colCount = colSpanSize * 3;
        int itemLayout;

        if (module.getLayout().equals("GRID_COMPACT")) {
          itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
        } else if (module.getLayout().equals("TILE")) {
          // TILE instead uses 2 columns on a phone and 4 on a tablet.
          colCount = colSpanSize * 2;
          itemLayout = R.layout.feeditem_tile_item_classic_simple;
        } else {
          itemLayout = R.layout.feeditem_grid_item_classic_simple;
        }

        // When needAdapter is false the current adapter is kept and only the layout manager may be
        // rebuilt, as on a rotation.
        if (needAdapter) {
          adapter = new ArticleListAdapter(app, feedItems, module, feedMap, moduleMap,
                  itemLayout, -1, DimensionUtils.dpToPx(app, 6.0F), true,
                  false, module.getLayout(), mainActivity.getAccentColor(), colCount + 1);
          // Ids are not stable, so RecyclerView relies on positions when items change.
          adapter.setHasStableIds(false);
        }

        // The manager is rebuilt only when none is set or relayoutUpdate asks for it.
        // onConfigurationChanged and onLayoutChanged clear it first to force a rebuild with the
        // new column count.
        if (recyclerView.getLayoutManager() == null || relayoutUpdate) {
          // A final copy of the column count for the span lookup below.
          final int spanSize = colCount;
          GridLayoutManager manager = new GridLayoutManager(app, colCount);
          manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
              // Answers 1 while no adapter exists, so layout can run before one is set.
              if (adapter == null) {
                return 1;
              }

              int viewType = adapter.getItemViewType(position);

              // Rows of view type -2, -1 or 0 span the full width; every other row takes one
              // column.
              switch (viewType) {
                case -2:
                  return spanSize;
                case -1:
                  return spanSize;
                case 0:
                  return spanSize;
              }
              return 1;
            }
          });

          // restore scroll position
          if (listState != null) {
            manager.onRestoreInstanceState(listState);
            // Cleared after use so a later rebuild does not jump back to an old position.
            listState = null;
          }

          // The manager is attached before setupScrollListener, because that method reads it from
          // the view to build its EndlessScrollListener.
          recyclerView.setLayoutManager(manager);
          setupScrollListener();
          clearItemDecorations();
          // The return value is not used here.
          getHeaderOffset();
          setupGridItemListeners();

          // Scrolls colCount rows before the saved item. With 3 columns and the item at position
          // 20, the list scrolls to position 17.
          if (isNeedScroll) {
            scrollToLastItem(colCount);
          }
        }
        // Each matched layout returns at the end of its block, so the default list at the end runs
        // only for a null module or an unmatched layout.
        return;
      }

      // LIST and LIST_RICH keep the base span of 1 or 2 columns, and in the light theme use the
      // card background rather than the main one.
      if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
        if (app.themeManager.isDarkTheme()) {
          getView().setBackgroundResource( R.color.main_background_dark);
        } else {
          getView().setBackgroundResource( R.color.card_background_light);
        }

        // The row layout is chosen only when an adapter is built, because that is the only place
        // it is used.
        if (needAdapter) {
          int itemLayout;
          if (module.getLayout().equals("LIST_RICH")) {
            itemLayout = R.layout.feeditem_list_item_classic_rich_ex;
          } else {
            itemLayout = R.layout.feeditem_list_item_classic_rich;
          }

          // The second layout is a three-thumbnail variant; the last argument is the column count
          // plus one, as in every branch.
          adapter = new ArticleListAdapter(app, feedItems, module, feedMap, moduleMap,
                  itemLayout, R.layout.feeditem_list_item_classic_rich_3thumb,
                  DimensionUtils.dpToPx(app, 4.0F),
                  false, true,
                  module.getLayout(), mainActivity.getAccentColor(), colSpanSize + 1);
          adapter.setHasStableIds(false);
        }

        // List layouts pass offset 0 to scrollToLastItem, so the saved item itself lands at the
        // scroll position.
        if (recyclerView.getLayoutManager() == null || relayoutUpdate) {
          GridLayoutManager manager = new GridLayoutManager(app, colSpanSize);
          final int spanSize = colSpanSize;
          manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
              if (adapter == null) {
                return 1;
              }

              int viewType = adapter.getItemViewType(position);

              switch (viewType) {
                case -2:
                  return spanSize;
                case -1:
                  return spanSize;
                case 0:
                  return spanSize;
              }
              return 1;
            }
          });

          // restore scroll position
          if (listState != null) {
            manager.onRestoreInstanceState(listState);
            listState = null;
          }

          recyclerView.setLayoutManager(manager);
          setupScrollListener();
          clearItemDecorations();
          getHeaderOffset();
          setupGridItemListeners();

          if (isNeedScroll) {
            scrollToLastItem(0);
          }
        }
        return;
      }

      // Magazine layouts share the base span, which the X2 and X3 variants double or triple.
      if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
              || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
              || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")
              ) {

        if (app.themeManager.isDarkTheme()) {
          getView().setBackgroundResource( R.color.main_background_dark);
        } else {
          getView().setBackgroundResource( R.color.main_background_light);
        }

        int magazineColumns;
        int itemLayout;
        // FLAT variants use the flat card layouts. For example, CARD_MAGAZINE_FLAT_X3 on a tablet
        // gets 2 * 3 = 6 columns, and plain CARD_MAGAZINE on a phone gets 1.
        if (module.getLayout().contains("FLAT")) {
          if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
            magazineColumns = colSpanSize * 2;
          } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
            magazineColumns = colSpanSize * 3;
          } else {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
            magazineColumns = colSpanSize;
          }
        } else {
          if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
            magazineColumns = colSpanSize * 2;
          } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
            magazineColumns = colSpanSize * 3;
          } else {
            itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
            magazineColumns = colSpanSize;
          }
        }

        if (needAdapter) {
          adapter = new ArticleListAdapter(app, feedItems, module, feedMap, moduleMap,
                  itemLayout, itemLayout, DimensionUtils.dpToPx(app, 4.0F), false, false, module.getLayout(), mainActivity.getAccentColor(), magazineColumns + 1);
          adapter.setHasStableIds(false);
        }

        // Card layouts scroll one row before the saved item.
        if (recyclerView.getLayoutManager() == null || relayoutUpdate) {
          final int spanSize = magazineColumns;
          GridLayoutManager manager = new GridLayoutManager(app, magazineColumns);
          manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
              if (adapter == null) {
                return 1;
              }

              int viewType = adapter.getItemViewType(position);

              switch (viewType) {
                case -2:
                  return spanSize;
                case -1:
                  return spanSize;
                case 0:
                  return spanSize;
              }
              return 1;
            }
          });

          // restore scroll position
          if (listState != null) {
            manager.onRestoreInstanceState(listState);
            listState = null;
          }

          recyclerView.setLayoutManager(manager);
          setupScrollListener();
          clearItemDecorations();
          getHeaderOffset();
          setupGridItemListeners();

          if (isNeedScroll) {
            scrollToLastItem(1);
          }
        }
        return;
      }

      // CARD_FLAT keeps the base span and uses stroked card rows with a three-thumbnail variant.
      if (module.getLayout().equals("CARD_FLAT")) {

        if (app.themeManager.isDarkTheme()) {
          getView().setBackgroundResource( R.color.main_background_dark);
        } else {
          getView().setBackgroundResource( R.color.main_background_light);
        }

        if (needAdapter) {
          adapter = new ArticleListAdapter(app, feedItems, module, feedMap, moduleMap,
                  R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                  DimensionUtils.dpToPx(app, 4.0F),
                  false, false, module.getLayout(), mainActivity.getAccentColor(), colSpanSize + 1);
          adapter.setHasStableIds(false);
        }


        if (recyclerView.getLayoutManager() == null || relayoutUpdate) {
          GridLayoutManager manager = new GridLayoutManager(app, colSpanSize);
          final int spanSize = colSpanSize;
          manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
              if (adapter == null) {
                return 1;
              }

              int viewType = adapter.getItemViewType(position);

              switch (viewType) {
                case -2:
                  return spanSize;
                case -1:
                  return spanSize;
                case 0:
                  return spanSize;
              }
              return 1;
            }
          });

          // restore scroll position
          if (listState != null) {
            manager.onRestoreInstanceState(listState);
            listState = null;
          }

          recyclerView.setLayoutManager(manager);
          setupScrollListener();
          clearItemDecorations();
          getHeaderOffset();
          setupGridItemListeners();

          if (isNeedScroll) {
            scrollToLastItem(1);
          }
        }
        return;
      }
    }

    // no module or an unknown layout: default list
    if (app.themeManager.isDarkTheme()) {
      getView().setBackgroundResource( R.color.main_background_dark);
    } else {
      getView().setBackgroundResource( R.color.main_background_light);
    }

    if (needAdapter) {
      // With no module the adapter still gets "LIST" as its layout name.
      adapter = new ArticleListAdapter(app, feedItems, module, feedMap, moduleMap,
              R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
              DimensionUtils.dpToPx(app, 4.0F),
              false, true, module != null ? module.getLayout() : "LIST",
              mainActivity.getAccentColor(), colSpanSize + 1);
      adapter.setHasStableIds(false);
    }

    // Same rebuild rule as the branches above, with an offset of 1 when scrolling.
    if (recyclerView.getLayoutManager() == null  || relayoutUpdate) {
      GridLayoutManager manager = new GridLayoutManager(app, colSpanSize);
      final int spanSize = colSpanSize;
      manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          if (adapter == null) {
            return 1;
          }

          int viewType = adapter.getItemViewType(position);

          switch (viewType) {
            case -2:
              return spanSize;
            case -1:
              return spanSize;
            case 0:
              return spanSize;
          }
          return 1;
        }
      });

      // restore scroll position
      if (listState != null) {
        manager.onRestoreInstanceState(listState);
        listState = null;
      }

      recyclerView.setLayoutManager(manager);
      setupScrollListener();
      clearItemDecorations();
      getHeaderOffset();
      setupGridItemListeners();

      if (isNeedScroll) {
        scrollToLastItem(1);
      }
    }
  }

  /**
   * Scans every row for the saved id and scrolls to each match minus offset. Null rows are
   * skipped.
   */
  public final void scrollToLastItem(int offset) {
    try {
      if (null != lastFeedItemId && null != adapter) {
        for (int i = 0; i < adapter.getItemCount(); ++i) {
          FeedItem currentFeedItem = adapter.getFeedItem(i);
          if (currentFeedItem != null && currentFeedItem.getFeedItemId().equals(lastFeedItemId)) {
            recyclerView.getLayoutManager().scrollToPosition(i - offset);
          }
        }
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    finally {
      // Runs even after a failure, so each captured id is used for at most one scroll attempt.
      lastFeedItemId = null;
    }
  }

  /**
   * Asks for confirmation only when the bulk-confirm setting is on; otherwise all items are marked
   * read at once.
   */
  public void markAllRead()
  {
    try {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Both buttons share this listener; only the positive button starts the task.
          if (which == DialogInterface.BUTTON_POSITIVE) {
            new MarkAllReadTask().execute();
          }
        }
      };

      if (app.settings.shouldConfirmBulkActions()) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage( R.string.confirm_message).setPositiveButton(getString( R.string.ok), dialogClickListener).setNegativeButton(getString( R.string.cancel), dialogClickListener).show();
      } else {
        new MarkAllReadTask().execute();
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }


  /**
   * Looks up the activity-level views first, then this fragment's list views, then reads the
   * arguments, and finally either starts the first load or reuses an adapter kept from before.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    try {

      View view = getView();

      // These views belong to the activity layout, not to this fragment's own view.
      appBarLayout = (AppBarLayout)getActivity().findViewById( R.id.appBarLayout);
      tabLayout = (TabLayout)getActivity().findViewById( R.id.home_tab_pager_tab);
      tabFrame = (RelativeLayout)getActivity().findViewById( R.id.home_tab_frame);

      emptyView = (TextView)view.findViewById( R.id.empty);

      // The empty message follows the dark or light theme footer colour.
      if (app.themeManager.isDarkTheme()) {
        emptyView.setTextColor(getResources().getColor( R.color.theme_dark_footer));
      } else {
        emptyView.setTextColor(getResources().getColor( R.color.theme_light_footer));
      }

      recyclerView = (ObservableRecyclerView)view.findViewById( R.id.feeditem_recycler);
      // The view's size is declared independent of its contents, so adapter changes do not trigger
      // a relayout of the view itself.
      recyclerView.setHasFixedSize(true);
      recyclerView.setScrollViewCallbacks(this);
      recyclerView.setVerticalFadingEdgeEnabled(false);
      // The pool is shared through the app object, so row views can be reused across fragments
      // that use the same pool.
      recyclerView.setRecycledViewPool(app.recycledViewPool);

      swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById( R.id.swipe_container);
      swipeRefresh.setOnRefreshListener(this);
      swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
              android.R.color.holo_orange_light, android.R.color.holo_green_light);
      // Pull-to-refresh is allowed from the list and from the empty message, so an empty list can
      // still be refreshed.
      swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.empty);

      Bundle args = getArguments();
      // Arguments without DisplayType mean the All view, and moduleId stays null.
      if ((args != null) && args.containsKey("DisplayType")) {
        String dType = args.getString("DisplayType");
        // Bundle.getLong returns 0 when the key is absent. A search started from the All view
        // omits ModuleId, so the search fragment ends up with moduleId 0 rather than null.
        moduleId = args.getLong("ModuleId");

        if (dType.equals("Module")) {
          displayType = ListEnums.DisplayType.Module;
        } else if (dType.equals("Search")) {
          displayType = ListEnums.DisplayType.Search;
          searchTerm = args.getString("SearchTerm");
        } else if (dType.equals("FeedQuery")) {
          displayType = ListEnums.DisplayType.FeedQuery;
        } else if (dType.equals("Feed")) {
          // A Feed argument is handled as a Module list.
          displayType = ListEnums.DisplayType.Module;
        } else if (dType.equals("FeedGroup")) {
          displayType = ListEnums.DisplayType.FeedGroup;
        } else if (dType.equals("Preview")) {
          displayType = ListEnums.DisplayType.Preview;
          previewLink = args.getString("PreviewLink");
          previewTitle = args.getString("PreviewTitle");
          previewImages = args.getStringArrayList("PreviewImages");
        } else if (dType.equals("Download")) {
          displayType = ListEnums.DisplayType.Download;
        } else if (dType.equals("Media")) {
          displayType = ListEnums.DisplayType.Media;
        }
      } else {
        // The All view lists every item through getAllItems.
        displayType = ListEnums.DisplayType.All ;
      }

      // Callers that nest this list in tabs can pass false to keep the tab strip visible.
      if ((null != args) && args.containsKey("HideTabStrip"))
        hideTabStrip = args.getBoolean("HideTabStrip");
      else {
        hideTabStrip = true;
      }

      if (hideTabStrip) {
        mainActivity.setTabStripVisibility(View.GONE);
      }

      // Bottom tabs are shown unless this list sits inside HomeTabFragment.
      if (!(getParentFragment() instanceof HomeTabFragment)) {
        mainActivity.showBottomTabs();
      }


      // Each flag is restored only if its key was saved, so a fresh start keeps the field
      // defaults.
      if ((savedInstanceState != null) && (savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL))) {
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
      }

      if ((savedInstanceState != null) && (savedInstanceState.containsKey(STATE_PAUSE_ON_FLING))) {
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
      }

      app.tracker.trackScreen("FeedArticleList");

      // Recorded so onResume and onConfigurationChanged can tell whether the orientation changed.
      orientation = getActivity().getResources().getConfiguration().orientation;

      // A null adapter means a first load. A kept adapter, for example in a retained search
      // fragment whose view was rebuilt, only needs a new layout manager.
      if (adapter == null) {
        startRefresh();
      } else {
        // needAdapter is false, so the kept adapter is reused; setAdapter below attaches it if the
        // new view has none.
        setupLayout(false, null, false, false);

        // This path treats only a zero row count as empty, while the tasks treat one row, the
        // header alone, as empty too.
        if (adapter.getItemCount() == 0) {
          emptyView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          emptyView.setVisibility(View.GONE);
          if(recyclerView.getAdapter()==null)
              recyclerView.setAdapter(adapter);
          recyclerView.setVisibility(View.VISIBLE);
        }
      }

      // Cleared so the first onResume after creation does not also run startUpdate.
      paused = false;
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }


  /**
   * The host activity must implement FeedItemOpenListener; a failed cast is rethrown with a
   * message naming the context.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      this.listener = ((FeedItemOpenListener)getActivity());
    } catch (ClassCastException ex) {
      throw new ClassCastException(context.toString() + " must implement FeedItemOpenListener");
    }
  }

  /**
   * Saves the first fully visible item's id. On an orientation change it also detaches the layout
   * manager and re-spaces the null rows before setupLayout builds a manager with the new column
   * count.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    try {
      ActivityUtils.applyConfig(getActivity());

      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      if (layoutManager != null && adapter != null) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        // Only a completely visible row counts, so a row cut off at the top is not chosen.
        int pos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

        FeedItem currentFeedItem = adapter.getFeedItem(pos);
        if (null != currentFeedItem) {
          lastFeedItemId = currentFeedItem.getFeedItemId();
        }
      }

      // Rotating a 411 by 731 dp phone to landscape crosses the 640 dp threshold, so the column
      // span and the null-row spacing both change.
      if (newConfig.orientation != orientation) {
        orientation = newConfig.orientation;

        if(recyclerView!=null && recyclerView.getLayoutManager()!=null)
          listState = recyclerView.getLayoutManager().onSaveInstanceState();
        // With no manager set, setupLayout below must build one, and it restores the state just
        // saved.
        recyclerView.setLayoutManager(null);

        // Passing true first strips every null, the header included, then inserts nulls at the
        // spacing for the new width. The header is then put back at index 0.
        if (adapter != null && adapter.getItems() != null && !app.isProVersion){
              insertPlaceholderRows(adapter.getItems(), true,false);
              adapter.getItems().add(0, null);
        }
      }

      // Keeps the current adapter and only builds the layout manager.
      setupLayout(false, null, false, false);

    } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
  }

  /**
   * Maps each context menu entry to its toggle or delete action. Any exception is logged and the
   * super result returned.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    try {
      // AdapterContextMenuInfo gives the row position, which is passed on unchanged.
      int position = resolvePosition(info.position);
      if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_star) {
        toggleStarAt(position);
        return true;
      }

      if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_read) {
        toggleReadAt(position);
        return true;
      }

      if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_played) {
        togglePlayedAt(position);
        return true;
      }

      if (item.getItemId() ==  R.id.feeditem_context_menu_delete) {
        deleteItem(position);

        return true;
      }

      // Entries not handled here go to the default handling.
      return super.onContextItemSelected(item);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Runs before onActivityCreated, so app and mainActivity are set before any view code uses them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The application object is cast to ApplicationContext; the rest of the fragment reaches
    // settings, data store and caches through it.
    this.app = ((ApplicationContext)getActivity().getApplicationContext());

    this.mainActivity = ((MainActivity)getActivity());
    this.page = 0;
    // A new fragment may page; this overrides the field default of true.
    this.endReached = false;
    this.lastFeedItemId = null;

    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
    // fragment.
    setHasOptionsMenu(true);

    // Settings are loaded before any sort order, hide-read or layout value is read.
    this.app.settings.load();

    // The width is 150 dp on tablets and 130 dp otherwise, converted to pixels.
    this.cardWidth = ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, app.getResources().getDisplayMetrics()));

    // gridSpacing is 2 dp in pixels, and baseSpacing is converted from 0 dp.
    this.baseSpacing = DimensionUtils.dpToPx(this.app, 0.0F);
    this.gridSpacing = DimensionUtils.dpToPx(this.app, 2.0F);
  }

  /**
   * Titles the menu with the item title and shows delete only when the item's feed metadata allows
   * it, or when the feed has no metadata.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    try
    {
      FeedItem feedItem = getFeedItemAt(resolvePosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position));
      // Null rows get no context menu.
      if (feedItem == null) return;

      if (feedItem.getTitle() != null) {
        menu.setHeaderTitle(feedItem.getTitle());
      }

      MetadataModuleFeed metadataFeed = this.app.contentCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate( R.menu.feeditem_context_menu, menu);

      // Visibility depends only on the feed's own metadata here, while showItemMenu also checks
      // the app-wide delete setting.
      MenuItem deleteMenuItem = menu.findItem( R.id.feeditem_context_menu_delete);
      if (metadataFeed != null)
        deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
      else
        deleteMenuItem.setVisible(true);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Inflates the options menu, wires the search action view and tints the search icon.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate( R.menu.feeditem_option_menu, menu);
    try {
      searchMenuItem = menu.findItem( R.id.menu_search);

      // The search item is made visible only in search mode 1; in other modes it keeps the
      // visibility from the menu resource.
      if (app.viewSettings.getSearchMode() == 1) {
        searchMenuItem.setVisible(true);
      }

      // searchView must be set before setupSearchView runs, since that method configures this
      // view.
      searchView = (SearchView)searchMenuItem.getActionView();
      setupSearchView();

      // The icon is tinted white when white contrasts with the action bar colour, and grey600
      // otherwise.
      if (ThemeUtil.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
        searchMenuItem.setIcon( R.drawable.magnify);
        MenuIconTinter.tint(app, searchMenuItem, R.color.white);
      }
      else {
        searchMenuItem.setIcon( R.drawable.magnify);
        MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  /**
   * The views looked up in onActivityCreated, such as the recycler, swipe container and empty
   * view, all come from this layout.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate( R.layout.feeditem, null);
  }

  /**
   * The adapter is detached from the list view before the fragment goes away.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    try
    {
      if (this.recyclerView != null)
        this.recyclerView.setAdapter(null);
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Asks the app object to trim its memory before the default handling runs.
   */
  @Override
  public void onLowMemory()
  {
    this.app.trimMemory();
    super.onLowMemory();
  }

  /**
   * Each entry calls its handler. The result is always the super result, so no entry is reported
   * as consumed here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      case  R.id.menu_mark_all_read:
        markAllRead();
        break;
      case  R.id.menu_deleteallread:
        showDeleteAllConfirm(true);
        break;
      case  R.id.menu_delete_all:
        showDeleteAllConfirm(false);
        break;
      case  R.id.menu_unsubscribe:
        showUnsubscribeDialog();
        break;
      // Show-read and hide-read store the setting and reload, so the list query sees the new
      // value.
      case  R.id.menu_show_read:
        this.app.settings.setHideRead(false);
        startRefresh();
        break;
      case  R.id.menu_hide_read:
        this.app.settings.setHideRead(true);
        startRefresh();
        break;
      case  R.id.menu_sortby:
        showSortDialog();
        break;
      // The layout entry opens PlaybackSpeedFragment, whose listener is this fragment's
      // onLayoutChanged.
      case  R.id.menu_layout:
        showSpeedDialog();
        break;
      case  R.id.menu_search:
        getActivity().onSearchRequested();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Undoes in reverse what onResume set up: adapter pause, receiver, the list state, the poll and
   * the bottom sheet callback.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    // Lets the adapter know the screen is paused; onResume clears it again.
    if(adapter!=null)
      adapter.setPaused(true);

    // Pairs with the register call in every onResume.
    unregisterDownloadReceiver();

    // Collapses an open search field so it is not left expanded when the fragment comes back.
    if ((this.searchMenuItem != null) && (this.searchMenuItem.isActionViewExpanded())) {
      this.searchMenuItem.collapseActionView();
    }

    // Saved here so a later setupLayout can restore the scroll position.
    if(recyclerView!=null && recyclerView.getLayoutManager()!=null)
      listState = recyclerView.getLayoutManager().onSaveInstanceState();

    // onResume sees this and runs startUpdate once.
    paused = true;

    // Drops the poll posted in onResume and its reposts on the view. onResume starts it again.
    this.delayHandler.removeCallbacksAndMessages(null);
    // Later polls are posted on the view, so they must be removed from it as well as from
    // delayHandler.
    if (getView() != null)
      getView().removeCallbacks(refreshRunnable);
    // The same callback object added in onResume is removed, so the sheet no longer starts reloads
    // while paused.
    BottomSheetBehaviorEx bottomSheetBehaviorEx = (BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById( R.id.bottom_sheet_frame));
    bottomSheetBehaviorEx.removeBottomSheetCallback(this.bottomSheetCallback);

  }

  /**
   * Preview lists hide most actions. Other lists show show-read or hide-read depending on the
   * current setting, then apply the metadata limits.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    MenuItem showReadItem = menu.findItem( R.id.menu_show_read);
    MenuItem hideReadItem = menu.findItem( R.id.menu_hide_read);
    MenuItem unsubscribeItem = menu.findItem( R.id.menu_unsubscribe);
    MenuItem searchItem = menu.findItem( R.id.menu_search);
    MenuItem markallreadItem = menu.findItem( R.id.menu_mark_all_read);
    MenuItem deleteAllItem = menu.findItem( R.id.menu_delete_all);
    MenuItem deleteAllReadItem = menu.findItem( R.id.menu_deleteallread);
    MenuItem sortbyItem = menu.findItem( R.id.menu_sortby);
    MenuItem layoutItem = menu.findItem( R.id.menu_layout);

    // The layout item is not hidden for previews.
    if (this.displayType == ListEnums.DisplayType.Preview) {
      showReadItem.setVisible(false);
      hideReadItem.setVisible(false);
      searchItem.setVisible(false);
      markallreadItem.setVisible(false);
      deleteAllItem.setVisible(false);
      deleteAllReadItem.setVisible(false);
      sortbyItem.setVisible(false);
      unsubscribeItem.setVisible(false);
    } else {
      showReadItem.setEnabled(true);
      hideReadItem.setEnabled(true);

      if (this.app.settings.isHideRead()) {
        showReadItem.setVisible(true);
        hideReadItem.setVisible(false);
      } else {
        showReadItem.setVisible(false);
        hideReadItem.setVisible(true);
      }

      // Metadata switches override the setting-based choice above; with IsAllowHideRead false
      // neither entry shows.
      if (!this.app.metadata.MetadataSetting.IsAllowHideRead) {
        showReadItem.setVisible(false);
        hideReadItem.setVisible(false);
      }

      if (!this.app.metadata.MetadataSetting.IsAllowDelete) {
        deleteAllItem.setVisible(false);
        deleteAllReadItem.setVisible(false);
      }

      // Unsubscribe is hidden for every non-preview list.
      unsubscribeItem.setVisible(false);
      // Switching layout needs a module id, so the All view never shows it.
      layoutItem.setVisible(this.moduleId != null);

      if (!this.app.metadata.MetadataSetting.IsAllowSwitchLayout) {
        layoutItem.setVisible(false);
      }

    }

    super.onPrepareOptionsMenu(menu);
  }


  /**
   * Re-arms what onPause removed, catches orientation changes made while away, and starts the
   * one-second poll.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // The host activity is told this fragment is now the current one.
    mainActivity.registerFragment(this);

    if(adapter!=null)
      adapter.setPaused(false);

    // With read items hidden, a toast tells the user why some items are missing.
    if (this.app.settings.isHideRead()) {
      Toast.makeText(this.app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
    }
    setMenuVisibility(true);
    appBarLayout.setExpanded(true);

    // A search requested before this fragment resumed is opened now.
    if (mainActivity.isSearchPending()) {
      mainActivity.openSearch(null, false);
    }

    searchBarView = (TextView)getActivity().findViewById( R.id.app_bar_search);

    // The app bar search field is hidden inside ModuleTabFragment and for previews; otherwise a
    // tap expands the menu search view, and it shows only in search mode 2.
    if (((getParentFragment() instanceof ModuleTabFragment)) || (this.displayType == ListEnums.DisplayType.Preview)) {
      this.searchBarView.setVisibility(View.GONE);
    } else if ((searchBarView != null)) {
      searchBarView.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          searchMenuItem.expandActionView();
        }
      });
      if (app.viewSettings.getSearchMode() == 2)
        searchBarView.setVisibility(View.VISIBLE);
      else
        searchBarView.setVisibility(View.GONE);
    }

    // Registered on each resume, matching the unregister in onPause.
    registerDownloadReceiver();

    app.analytics.trackView(ListEnums.ViewName.FeedArticleView);

    // If the orientation changed while the fragment was away, the list state is saved and the
    // layout rebuilt for the new width.
    if (orientation != getActivity().getResources().getConfiguration().orientation) {
      if(null != recyclerView && recyclerView.getLayoutManager()!=null)
        listState = recyclerView.getLayoutManager().onSaveInstanceState();
      setupLayout(false, null, false, false);

      orientation = getActivity().getResources().getConfiguration().orientation;
    }

    // searchBarView was looked up above, so updateTitle can now set the title.
    updateTitle();

    // Set by onPause, so only a resume after a pause re-reads the items from the store.
    if (paused) {
      startUpdate();
      paused = false;
    }

    // Added back on every resume after onPause removed it.
    BottomSheetBehaviorEx bottomSheetBehaviorEx = (BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById( R.id.bottom_sheet_frame));
    bottomSheetBehaviorEx.addBottomSheetCallback(bottomSheetCallback);

    // The first poll runs after one second; each pass then reposts itself on the view.
    delayHandler.postDelayed(refreshRunnable, 1000L);


    // The spinner offsets start from the header offset. A portrait child list adds 102 dp to the
    // start margin, while a top-level list adds 56 dp.
    int progressBarStartMargin = getResources().getDimensionPixelSize( R.dimen.swipe_refresh_progress_bar_start_margin);
    int progressBarEndMargin = getResources().getDimensionPixelSize( R.dimen.swipe_refresh_progress_bar_end_margin);
    int actionBarSize = getHeaderOffset();

    swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize,
            actionBarSize + progressBarEndMargin);

    // Called only when app.isProVersion is false.
    if(!app.isProVersion)
        mainActivity.maybeShowAd();
  }

  /**
   * Writes the two pause flags and, when a layout manager exists, its state under LIST_STATE_KEY.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
    outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

    // The state is also kept in listState for an in-place rebuild.
    if(recyclerView!=null && recyclerView.getLayoutManager()!=null) {
      listState = recyclerView.getLayoutManager().onSaveInstanceState();
      outState.putParcelable(LIST_STATE_KEY, listState);
    }

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Restores listState before onResume so the next manager that setupLayout builds starts at the
   * saved position.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }
  }

  /**
   * readOnly true deletes only read items; starred items are always kept. The task queries the
   * items itself because it is given no list.
   */
  public void showDeleteAllConfirm(final boolean readOnly)
  {
    try {
      SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
      dialog.setContentText(getResources().getString( R.string.confirm_message));
      dialog.setConfirmText(getResources().getString( R.string.yes).toUpperCase());
      dialog.setCancelText(getResources().getString( R.string.cancel).toUpperCase());
      dialog.setCancelable(true);
      dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
        @Override
        public void onClick(SweetAlertDialog sDialog) {
          // Passing null items makes DeleteAllTask query every item of the current display type.
          new DeleteAllTask(null, true, readOnly).execute();
          sDialog.dismiss();
        }
      });
      dialog.setCancelButton(getResources().getString( R.string.cancel), new SweetAlertDialog.OnSweetClickListener(){
        @Override
        public void onClick(SweetAlertDialog sDialog) {
          sDialog.dismiss();
        }
      });
      dialog.show();
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Marks the item deleted before the task starts, so a second tap on the same item starts no
   * second task.
   */
  public void deleteItem(int index) {
    FeedItem feedItem = getFeedItemAt(index);

    if (feedItem == null) return;

    // Already deleted items are ignored.
    if (!feedItem.getIsDeleted()) {
      feedItem.setIsDeleted(true);
      new DeleteItemTask(feedItem, true).execute();
    }
  }

  /**
   * Starts a download only for an item that has none yet, using the item id as the request id,
   * then shows a snackbar for 6000 ms and may show an ad.
   */
  public void downloadItem(int index) {
    FeedItem feedItem = getFeedItemAt(index);
    if (feedItem == null) {
      return;
    }

    // Without the download manager singleton nothing happens.
    if (ExoDownLoadManger.getSingle() == null) {
      return;
    }
    DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

    Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

    if(null == download) {
      // The id is the item id as text; collectDownloadIds later parses it back into a Long.
      exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

      Snackbar snackbar = Snackbar.make(getActivity().findViewById( R.id.main_coordinator_layout), getResources().getString( R.string.downloading) + ": " + feedItem.getTitle(), 6000);

      this.app.themeManager.styleSnackbar(snackbar);
      snackbar.show();

      this.mainActivity.maybeShowAd();
    }
  }

  /**
   * Returns 94 dp or 48 dp in landscape and 102 dp or 56 dp in portrait, with the larger value
   * when nested in a parent fragment. In both orientations the nested case adds 46 dp.
   */
  public int getHeaderOffset() {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (getParentFragment() != null)
          return DimensionUtils.dpToPx(app, 94.0f);
      else
          return DimensionUtils.dpToPx(app, 48.0f);
    }

    if (getParentFragment() != null)
        return DimensionUtils.dpToPx(app, 102.0f);
    else
        return DimensionUtils.dpToPx(app, 56.0f);
  }

  /**
   * Returning false lets the SearchView handle typing, including showing suggestions.
   */
  @Override
  public boolean onQueryTextChange(String str)
  {
    return false;
  }

  /**
   * Saves the query to the recent suggestions provider "<package>.suggestion.provider". It then
   * opens a new instance of this fragment in main_content_frame with DisplayType Search, this
   * list's ModuleId when it has one (the All view has none) and HideTabStrip true.
   */
  @Override
  public boolean onQueryTextSubmit(String str)
  {
    // The provider authority is the package name plus ".suggestion.provider", and it stores
    // queries only.
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);

    suggestions.saveRecentQuery(str, null);
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    Fragment fragment = new FeedArticleListFragment();

    Bundle bundle = new Bundle();
    bundle.putString("DisplayType", "Search");
    // The All view has no moduleId, so ModuleId is put only when there is one.
    if (moduleId != null) bundle.putLong("ModuleId", moduleId);
    bundle.putString("SearchTerm", str);
    bundle.putBoolean("HideTabStrip", true);

    fragment.setArguments(bundle);
    // A retained instance keeps its fields, including the adapter, across activity recreation, so
    // onActivityCreated takes its reuse path.
    fragment.setRetainInstance(true);

    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // The new list replaces whatever is in main_content_frame under the tag
    // "ContentFrameFragment".
    ft.replace( R.id.main_content_frame, fragment, "ContentFrameFragment");
    ft.addToBackStack(null);
    // Allowing state loss means the commit does not throw if the activity state was already saved;
    // the transaction can then be lost on restore.
    ft.commitAllowingStateLoss();

    if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
      searchMenuItem.collapseActionView();
    }

    // Returning true tells the SearchView the query was handled, so it does not also start its own
    // search.
    return true;
  }

  /**
   * Selecting the bottom tab resets the activity's navigation.
   */
  @Override
  public void onBottomTabSelected() {
    mainActivity.resetNavigation();
  }

  /**
   * Reads column "suggest_text_1" from the suggestion cursor row at position p.
   */
  public final String getSuggestionText(int p)
  {
    Cursor cursor = (Cursor)searchView.getSuggestionsAdapter().getItem(p);
    return cursor.getString(cursor.getColumnIndex("suggest_text_1"));
  }

  /**
   * Finds the module of the item's feed in the background and opens it.
   */
  public final void openChannel(int index)
  {
    new LoadModuleTask(index).execute();
  }

  /**
   * Putting the text in the field with submit true goes through onQueryTextSubmit, so a suggestion
   * opens a search list.
   */
  @Override
  public boolean onSuggestionClick(int position)
  {
    String value = getSuggestionText(position);
    searchView.setQuery(value, true);
    return true;
  }

  /**
   * Returning false keeps the default behaviour when a suggestion is highlighted.
   */
  @Override
  public boolean onSuggestionSelect(int position)
  {
    return false;
  }

  /**
   * Reloads the list, then syncs by module type. Feed modules are marked read through the sync
   * manager; otherwise a full sync starts only when the connection state is 0, and the toast shows
   * in either case.
   */
  @Override
  public void onRefresh()
  {
    // The spinner is turned off after one second regardless of how long the reload takes.
    handler.postDelayed(new Runnable(){
      @Override
      public void run() {
        swipeRefresh.setRefreshing(false);
      }
    }, 1000L);

    startRefresh();

    if (displayType != ListEnums.DisplayType.Preview)
    {
      // module.getType() is compared only when a module is present, so the All view goes to the
      // connection check.
      if ((module != null) && (module.getType().equals("Feed"))) {
        markModuleAsRead();
      } else if (app.getConnectionState() == 0)
      {
        Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();

        app.syncManager.startSync(true);
      } else {
        Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
      }
    }

  }

  /**
   * Passes the whole row list, nulls included, with the paging state so the opened view can go on
   * paging from the same point.
   */
  public final void openItemList(int position)
  {
    listener.openFeedItems(adapter.getItems(), module, displayType, this.searchTerm, page, endReached, position, moduleId);
  }

  /**
   * Builds a bottom sheet menu for one item. It hides entries by feed metadata, module type and
   * download state, then shows the sheet fully expanded.
   */
  public final void showItemMenu(final int position)
  {
    // The All view has no module, so it gets no item menu.
    if (module == null) {
      return;
    }

    // Preview items get no item menu.
    if (displayType == ListEnums.DisplayType.Preview) {
      return;
    }

    final FeedItem feedItem = getFeedItemAt(resolvePosition(position));

    if (feedItem == null) {
      return;
    }

    // May be null when the feed has no metadata; then delete stays visible.
    MetadataModuleFeed metadatafeed = app.contentCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

    final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight);

    // The dialog is dismissed before any action runs, so actions that open their own UI are not
    // covered by the sheet.
    MenuSheetView sheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener(){
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }

        if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_star) {
          FeedArticleListFragment.this.toggleStarAt(position);
          return true;
        }

        if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_read) {
          FeedArticleListFragment.this.toggleReadAt(position);
          return true;
        }

        if (item.getItemId() ==  R.id.feeditem_context_menu_goto_channel) {
          FeedArticleListFragment.this.openChannel(position);
          return true;
        }

        // Toggle played runs and then falls through to the final return true.
        if (item.getItemId() ==  R.id.feeditem_context_menu_toggle_played) {
          FeedArticleListFragment.this.togglePlayedAt(position);
        } else {
          if (item.getItemId() ==  R.id.feeditem_context_menu_delete) {
            FeedArticleListFragment.this.deleteItem(position);
            return true;
          }

          if (item.getItemId() ==  R.id.menu_media_download) {
            FeedArticleListFragment.this.downloadItem(position);
            return true;
          }

          // Download delete, resume and pause go through the media controller, then rebind the
          // row.
          if (item.getItemId() ==  R.id.menu_delete) {
            app.mediaController.deleteDownload(feedItem);
            adapter.updateItem(feedItem);
            return true;
          }

          if (item.getItemId() ==  R.id.menu_resume) {
            app.mediaController.resumeDownload(feedItem);
            adapter.updateItem(feedItem);
            return true;
          }

          if (item.getItemId() ==  R.id.menu_pause) {
            app.mediaController.pauseDownload(feedItem);
            adapter.updateItem(feedItem);
          }
        }return true;
      }
    }
            , app.themeManager.isDarkTheme());

    // ids of the menu entries to hide
    List<Integer> hiddenIds = new ArrayList<>();

    // Delete is hidden when either the feed metadata or the app metadata forbids it.
    if (metadatafeed != null) {
      if ((!metadatafeed.IsAllowDelete) || (!app.metadata.MetadataSetting.IsAllowDelete))
        hiddenIds.add( R.id.feeditem_context_menu_delete);
    }

    // Go to channel is offered only in FeedQuery and FeedGroup lists, whose items come from
    // several feeds.
    if (!(module.getType().equals("FeedQuery")) && !(module.getType().equals("FeedGroup"))) {
      hiddenIds.add( R.id.feeditem_context_menu_goto_channel);
    }


    if (feedItem.getEnclosureLink() != null) {
      // Without the download manager singleton the method returns before showing any menu.
      if (ExoDownLoadManger.getSingle() == null) {
        return;
      }
      DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
      Download d = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
      // With no download yet, only download is offered among the download entries.
      if (d == null) {
        hiddenIds.add( R.id.menu_resume);
        hiddenIds.add( R.id.menu_pause);
        hiddenIds.add( R.id.menu_delete);
      }else{
        // An existing download hides download. Resume is hidden while downloading, pause is hidden
        // once it has failed, stopped or is queued, and both are hidden once it is complete.
        hiddenIds.add( R.id.menu_media_download);
        if(d.state == Download.STATE_DOWNLOADING){
          hiddenIds.add( R.id.menu_resume);
        }
        if(d.state == Download.STATE_FAILED || d.state == Download.STATE_STOPPED || d.state == Download.STATE_QUEUED){
          hiddenIds.add( R.id.menu_pause);
        }
        if(d.state == Download.STATE_COMPLETED){
          hiddenIds.add( R.id.menu_resume);
          hiddenIds.add( R.id.menu_pause);
        }
      }
    }else {
      // Items without an enclosure get no download entries and no played toggle.
      hiddenIds.add( R.id.menu_resume);
      hiddenIds.add( R.id.menu_pause);
      hiddenIds.add( R.id.menu_delete);
      hiddenIds.add( R.id.menu_media_download);
      hiddenIds.add( R.id.feeditem_context_menu_toggle_played);
    }

    // menu_download is a separate entry from menu_media_download and is hidden under the same
    // download check.
    boolean hideDownload = false;
    if (feedItem.getEnclosureLink() != null) {
      if (ExoDownLoadManger.getSingle() == null) {
        return;
      }
      DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
      Download d = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
      hideDownload = d != null;
    }else {
      hideDownload = true;
    }

    if(hideDownload)
        hiddenIds.add( R.id.menu_download);

    // The podcast download switch hides every download control, whatever the item's state.
    if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
      hiddenIds.add( R.id.menu_resume);
      hiddenIds.add( R.id.menu_pause);
      hiddenIds.add( R.id.menu_delete);
      hiddenIds.add( R.id.menu_media_download);
    }

    // Entries whose ids are in hiddenIds are left out when the menu is built.
    sheet.inflateMenu( R.menu.feeditem_context_menu, hiddenIds);

    if (app.themeManager.isDarkTheme()) {
      sheet.setBackgroundResource( R.drawable.menu_bottom_sheet_dark);
    } else {
      sheet.setBackgroundResource( R.drawable.menu_bottom_sheet_light);
    }

    dialog.setOnShowListener(new DialogInterface.OnShowListener(){
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog)dialog;

        FrameLayout bottomSheet = (FrameLayout)d.findViewById( R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        // Skipping the collapsed state makes the sheet open and close at full height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    });
    dialog.setContentView(sheet);
    // Touching outside or pressing back closes the sheet.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * Opens PlaybackSpeedFragment with this list's module and module id. With this fragment as
   * listener, a chosen layout comes back through onLayoutChanged.
   */
  public final void showSpeedDialog() {
    PlaybackSpeedFragment videoSpeedFragment = PlaybackSpeedFragment.newInstance();

    videoSpeedFragment.moduleId = moduleId;
    videoSpeedFragment.module = this.module;
    videoSpeedFragment.listener = this;

    videoSpeedFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
    // The dismiss listener does nothing.
    videoSpeedFragment.setDismissListener(new DialogInterface.OnDismissListener(){
      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });
  }

  /**
   * Stores the new layout on the module, re-spaces the null rows for it, and rebuilds the adapter
   * and layout manager from the current rows.
   */
  @Override
  public void onLayoutChanged(String layout) {
    module.setLayout(layout);
    List<FeedItem> feedItems = adapter.getItems();

      // Same re-spacing as on rotation: strip every null, insert new ones and put the header back.
      if (!app.isProVersion) {
          insertPlaceholderRows(feedItems, true,false);
          feedItems.add(0, null);
      }

    // Detaching both forces setupLayout to build a new adapter and a new manager rather than reuse
    // the old ones.
    recyclerView.setAdapter(null);
    recyclerView.setLayoutManager(null);
    setupLayout(true, feedItems, false, true);

    // Attaches the new adapter only when there are rows; with none the empty message shows
    // instead.
    if (adapter.getItemCount() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      if(recyclerView.getAdapter() == null)
          recyclerView.setAdapter(adapter);
      recyclerView.setVisibility(View.VISIBLE);
    }

  }


  /**
   * Starts a reload unless one is running. A finished task, or the null that onPostExecute leaves,
   * lets the next call start a new one.
   */
  public void startRefresh()
  {
    try
    {
      if ((this.refreshTask == null) || (this.refreshTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {
        this.refreshTask = new RefreshItemsTask();
        this.refreshTask.execute();
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Same single-task rule as startRefresh, applied to the in-place update.
   */
  public void startUpdate()
  {
    try
    {
      if ((this.updateTask == null) || (this.updateTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {
        this.updateTask = new UpdateItemsTask();
        this.updateTask.execute();
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Sets the activity title to the search term if there is one, else the preview title, else the
   * formatted module name.
   */
  public void updateTitle()
  {
    try {
      // searchBarView is set in onResume, so a call before the first resume changes nothing.
      if (this.searchBarView != null) {
        String title = null;
        if (!TextUtils.isEmpty(this.searchTerm)) {
          title = this.searchTerm;
          mainActivity.setTitle(title);
        } else if (!TextUtils.isEmpty(this.previewTitle)) {
          title = this.previewTitle;
          mainActivity.setTitle(title);
        } else if (this.module != null) {
          title = NameFormatter.format(this.app, this.module.getName());
          mainActivity.setTitle(title);
        }
      }
    }
    catch (Exception ex) {
      // Only exceptions that carry a message are logged.
      if (ex.getMessage() != null)
        ErrorLogger.log(ex);
    }
  }

  /**
   * Click opens the item list and long click opens the item menu; setupLayout calls this each time
   * it rebuilds the manager.
   */
  public final void setupGridItemListeners() {
    RecyclerClickBinder.attach(recyclerView).setOnItemClickListener((view, position, v) -> onGridItemClick(view, position, v));
    RecyclerClickBinder.attach(recyclerView).setOnItemLongClickListener((view, position, v) -> onGridItemLongClick(view, position, v));
  }

  /**
   * Reloads only while the fragment is visible, so broadcasts to a hidden list cost nothing.
   */
  @Override
  public void onDownloadEvent(Intent intent) {
    try {
      if ((isVisible())) {
        startRefresh();
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Implemented by the host activity, which onAttach casts to this type.
   */
  public interface FeedItemOpenListener
  {
    void openFeedItems(List<FeedItem> items, com.appyet.data.Module module, ListEnums.DisplayType displayType, String searchTerm,
                       int page, boolean endReached, int position, Long moduleId);
  }

  /**
   * Marks every item of the current source read, shows the delayed spinner while it runs, then
   * reloads and refreshes navigation counts.
   */
  public class MarkAllReadTask extends AsyncTaskBase<Void, Void, Void>
  {
    public MarkAllReadTask()
    {
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      // The spinner shows only if the task is still running after 500 ms.
      showRefreshDelayed();
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // For Feed, Media and FeedGroup modules, all items of moduleId are marked read. Without a
        // module (the All view) the listed items are.
        if (module == null) {
          FeedArticleListFragment.this.app.dataStore.setItemsRead(adapter.getItems(), true);
        } else if ((module.getType().equals("Feed")) || (module.getType().equals("Media")) || (module.getType().equals("FeedGroup"))) {
          FeedArticleListFragment.this.app.dataStore.setModuleRead(moduleId, true);
        }
        else if (module.getType().equals("FeedQuery")) {
          // Walks the feed SQL entries, and for each one the metadata modules, looking for a
          // module whose Id equals the entry's ModuleId and whose Guid equals the current
          // module's.
          List<MetadataModuleFeedSql> feedSqls = FeedArticleListFragment.this.app.metadata.MetadataModuleFeedSqls;
          for (MetadataModuleFeedSql feedSql : feedSqls) {
            List<MetadataModule> metadataModules = FeedArticleListFragment.this.app.metadata.MetadataModules;
            for (MetadataModule metaModule : metadataModules) {
              // The first match marks its query read and returns, so at most one query is marked.
              if ((metaModule.Id == feedSql.ModuleId) && (metaModule.Guid.equals(module.getGuid()))) {
                FeedArticleListFragment.this.app.dataStore.setQueryRead(feedSql.Query, true);
                return null;
              }
            }
          }
        } else {
          // Other module types mark exactly the rows now listed.
          List<FeedItem> items = adapter.getItems();
          FeedArticleListFragment.this.app.dataStore.setItemsRead(items, true);
        }
      } catch (Exception ex) {
          ErrorLogger.log(ex);
        }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);

      if (!isAdded()) { return;
      }
      // Reloads so the list shows the new read state.
      startRefresh();

      scheduleStopRefresh();
      // Navigation counts are refreshed after the reload has been started.
      mainActivity.refreshNavigationState();
    }
  }

  /**
   * Appends the next 50 rows for the current display type. Preview lists are not in the switch, so
   * they never page.
   */
  public class LoadMoreTask extends AsyncTaskBase<Void, Void, Void>
  {
    public List<FeedItem> items;

    public LoadMoreTask()
    {
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // Advanced before the query, so the first load-more uses page 1 and offset pageSize.
        page += 1;

        // With pageSize 50, page 1 reads rows 50 to 99 and page 2 reads rows 100 to 149.
        if ((adapter != null)&&(!endReached)) {
          switch (displayType) {
            case Module:
            case Media:
              items = app.dataStore.getModuleItems(moduleId,
                      50L, pageSize + (page - 1) * 50L);
              break;
            case Search:
              items = app.dataStore.searchItems(searchTerm,
                      50L, pageSize + (page - 1) * 50L);
              break;
            case FeedQuery:
              items = app.contentCache.getQueryItems(module,
                      50L, pageSize + (page - 1) * 50L);
              break;
            case Download:
              // The download list is limited to items with an enclosure that are not deleted, plus
              // the ids the download tracker knows.
              items = app.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),
                              50L, pageSize + (page - 1) * 50L);
              break;
            case All:
              items = app.dataStore.getAllItems(50L, pageSize + (page - 1) * 50L);
              break;
            case FeedGroup:
              // The feed ids of a group come from the module's JSON data; a group with no feed ids
              // loads nothing.
              Gson mapper = new Gson();
              FeedGroupData feedGroupData = mapper.fromJson(module.getJsonData(), FeedGroupData.class);
              if ((feedGroupData != null) && (feedGroupData.feedIds != null) && (feedGroupData.feedIds.size() > 0)) {
                items = app.dataStore.getGroupItems(feedGroupData, 50L, pageSize + (page - 1) * 50L);
              }
              break;
            default:
              break;
          }
        }

        // Inserts nulls into the new page, continuing the spacing of the rows already in the
        // adapter.
        if (!app.isProVersion) {
          FeedArticleListFragment.this.insertPlaceholderRows(items, false,true);
        }

      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      try {

        if (!isAdded()) {
          return;
        }

        // An empty or missing page ends paging.
        if((items==null) ||(items.size()==0)){
          endReached = true;
          return ;
        }
        // The page is appended to the end of the adapter's rows.
        adapter.appendItems(items);
        itemCount = adapter.getItemCount();

        // A short page is taken as the last. The size includes inserted nulls, so 45 items plus 4
        // nulls gives 49 and ends paging.
        if (items.size() < 50L) {
          endReached = true;
        }

      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
  }

  /**
   * Soft-deletes one item. With showUndo it removes the row and offers undo in a snackbar; without
   * it, the list reloads after 500 ms.
   */
  public class DeleteItemTask extends AsyncTaskBase<Void, Void, Void>
  {
    public FeedItem feedItem;
    public final boolean showUndo;

    public DeleteItemTask(FeedItem feedItem, boolean showUndo)
    {
      this.feedItem = feedItem;
      this.showUndo = showUndo;
    }

    /**
     * Undo runs a second task for the same item with showUndo false, which passes false to
     * setItemDeleted and then reloads.
     */
    private void undoDelete(View view)
    {
      new DeleteItemTask(feedItem, false).execute();
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      // The spinner appears only if the delete is still running after 500 ms.
      showRefreshDelayed();
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try {
        MetadataModuleFeed metadataModuleFeed = FeedArticleListFragment.this.app.contentCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
        // The store is written only when the feed has no metadata or its metadata allows deletion.
        if ((metadataModuleFeed == null) || (metadataModuleFeed.IsAllowDelete)) {
          FeedArticleListFragment.this.app.dataStore.setItemDeleted(feedItem, this.showUndo);
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      if (!isAdded()) {
        return;
      }

      if (this.showUndo)
      {
        // The row is removed from the adapter and from the list the adapter returns.
        adapter.removeItem(feedItem);

        List<FeedItem> feedList = adapter.getItems();
        if(FeedArticleListFragment.this.app.contentCache != null && feedList != null)
          feedList.remove(feedItem);

        // The snackbar always reports 1 deleted and stays for 6000 ms.
        Snackbar snackbar = Snackbar.make(
                getActivity().findViewById( R.id.main_coordinator_layout),
                "1" + " " + getResources().getString( R.string.deleted), 6000);

        app.themeManager.styleSnackbar(snackbar);
        snackbar.setAction( R.string.undo, (v)  -> undoDelete(v));
        snackbar.show();

        mainActivity.maybeShowAd();
      } else {
        // A fresh handler posts the reload to the thread running onPostExecute.
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run() {
            FeedArticleListFragment.this.startRefresh();
          }
        }
                , 500L);
      }
      // Both paths end the spinner and refresh navigation counts.
      scheduleStopRefresh();
      mainActivity.refreshNavigationState();
    }
  }

  /**
   * Deletes many items at once. A null list means query every item of the current type; a given
   * list is reused for undo.
   */
  public class DeleteAllTask extends AsyncTaskBase<Void, Void, Void>
  {
    public int deletedCount = 0;
    public List<FeedItem> deletedItems;
    public List<FeedItem> items;
    public final boolean showUndo;
    public boolean readOnly;
    public boolean hasItems;

    public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly)
    {
      this.showUndo = showUndo;
      // With no list an empty one is made and hasItems is false, so doInBackground fills it from
      // the query.
      if(items == null){
        this.items = new ArrayList<FeedItem>();
        this.readOnly = readOnly;
        hasItems = false;
      }else {
        this.items = items;
        this.readOnly = readOnly;
        hasItems = true;
      }
    }

    /**
     * Undo passes the same items with showUndo false, so no items are queried and no snackbar is
     * shown.
     */
    private void undoDeleteAll(View view)
    {
      new DeleteAllTask(this.items, false, this.readOnly).execute();
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      try {
        showRefreshDelayed();
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // Only the first run queries; an undo run already holds its list.
        if(!hasItems){
          switch (displayType) {
            case Module:
            case Media:
              // Each query reads up to 50000 rows from offset 0, the whole list rather than one
              // page.
              deletedItems = FeedArticleListFragment.this.app.dataStore.getModuleItems(moduleId, 50000L, 0L);
              break;
            case Search:
              deletedItems = FeedArticleListFragment.this.app.dataStore.searchItems(searchTerm, 50000L, 0L);
              break;
            case FeedQuery:
              deletedItems = FeedArticleListFragment.this.app.contentCache.getQueryItems(module, 50000L, 0L);
              break;
            case Download:
              deletedItems = FeedArticleListFragment.this.app.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
              break;
            case All:
              deletedItems = FeedArticleListFragment.this.app.dataStore.getAllItems(50000L, 0L);
              break;
            case FeedGroup:
              Gson mapper = new Gson();
              FeedGroupData feedGroupData = mapper.fromJson(module.getJsonData(), FeedGroupData.class);
              if ((feedGroupData != null) && (feedGroupData.feedIds != null) && (feedGroupData.feedIds.size() > 0)) {
                deletedItems = FeedArticleListFragment.this.app.dataStore.getGroupItems(feedGroupData, 50000L, 0L);
              }
              break;
            default:
              break;
          }

          // deletedItems is filled only by the switch above.
          for (FeedItem item : deletedItems) {
            // With readOnly, unread items are kept; starred items are always kept. For example, a
            // read, unstarred item is deleted and a read, starred one is not.
            if (((readOnly) && (!item.getIsRead()))||item.getIsStar()) continue;
            MetadataModuleFeed metadataModuleFeed = FeedArticleListFragment.this.app.contentCache.metadataFeeds.get(item.getFeed().getFeedId());
            // Feeds whose metadata forbids deletion keep their items.
            if ((metadataModuleFeed == null) || (metadataModuleFeed.IsAllowDelete)) {
              items.add(item);
            }
          }

        }
        // deletedCount is the count the store returns, and the snackbar shows it.
        if (items != null) {
          deletedCount = FeedArticleListFragment.this.app.dataStore.setItemsDeleted(items, showUndo);
        }

      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }


      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      try {
        if (!isAdded()) { return;
        }
        // The first run reloads, ends the spinner, refreshes navigation and offers undo with the
        // deleted count; an undo run only reloads.
        if (this.showUndo)
        {
          startRefresh();

          scheduleStopRefresh();
          mainActivity.refreshNavigationState();

          Snackbar snackbar = Snackbar.make(
                  getActivity().findViewById( R.id.main_coordinator_layout),
                  deletedCount + " " + getResources().getString( R.string.deleted), 6000);

          app.themeManager.styleSnackbar(snackbar);
          // Undo re-runs the task with the items just deleted.
          snackbar.setAction( R.string.undo, (v)  -> undoDeleteAll(v));
          snackbar.show();

          mainActivity.maybeShowAd();
        } else {
          // An undo run reloads so the restored items show again.
          startRefresh();
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
  }

  /**
   * Resolves the module of the item at a position through feedMap and the data store, then opens
   * it in the activity.
   */
  public class LoadModuleTask extends AsyncTaskBase<Void, Void, Void>
  {
    public com.appyet.data.Module module;
    public final int position;

    public LoadModuleTask(int position)
    {
      this.position = position;
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      try {
        showRefreshDelayed();
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // Position is an adapter position; null rows and items without a feed open nothing.
        FeedItem feedItem = adapter.getFeedItem(this.position);
        if ((feedItem != null) && (feedItem.getFeed() != null))
        {
          // Uses feedMap, which RefreshItemsTask filled, to map the item's feed id to a feed with
          // a module id.
          Feed feed = feedMap.get(feedItem.getFeed().getFeedId());
          if (feed != null) {
            module = app.dataStore.getModule(feed.getModuleId());
          }
        }
      }
      catch (Exception ex) {
        ErrorLogger.log(ex);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      try {
        if (!isAdded()) { return;
        }

        // A module that could not be resolved opens nothing.
        if (this.module != null)
          mainActivity.openModule(this.module.getType(), this.module.getModuleId(), this.module.getGuid(), true, true);
      }
      catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
  }

  /**
   * Reloads the whole list. It refreshes the module and feed maps and the feed metadata cache,
   * queries the first pageSize rows, and replaces or builds the adapter.
   */
  public class RefreshItemsTask extends AsyncTaskBase<Void, Void, Void>
  {
    /**
     * Starts as an empty list, so a Preview fetch that returns early still leaves a list with zero
     * rows.
     */
    public List<FeedItem> items = new ArrayList<>();

    public RefreshItemsTask()
    {
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      emptyView.setVisibility(View.GONE);
      showRefreshDelayed();

      // Paging restarts from the first page after a reload.
      page = 0;
      endReached = false;

      // Resets the listener's own scroll state so the end-of-list trigger can fire again.
      if(scrollListener!=null)
          scrollListener.resetState();

      // Reloads as many rows as are shown. An adapter with 166 rows, nulls included, gives
      // pageSize 166; with 30 rows it stays 50.
      if (adapter != null && adapter.getItemCount() > 50)
        pageSize = adapter.getItemCount();
      else
        pageSize = 50;
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // Modules are re-read on every refresh so module type and layout changes show up.
        List<com.appyet.data.Module> modules = app.dataStore.getModules();
        if (moduleMap == null) {
          moduleMap = new Hashtable<Long, com.appyet.data.Module>();
        }

        // Modules are added into the existing map; the map is cleared only when the store returns
        // null.
        if (modules != null) {
          for (com.appyet.data.Module module : modules)
            moduleMap.put(module.getModuleId(), module);
        }
        else {
          moduleMap.clear();
        }

        // module is null for the All view, and each layout and menu check that follows treats null
        // as no module.
        if (moduleId != null) {
          module = moduleMap.get(moduleId);
        } else {
          module = null;
        }

        // The feed list is also published to the content cache for other screens.
        List<Feed> feeds = app.dataStore.getFeeds();
        app.contentCache.feedList = feeds;

        if (feedMap == null) {
          feedMap = new Hashtable<Long, Feed>();
        }

        // The metadata map is rebuilt from scratch on each refresh.
        if (app.contentCache.metadataFeeds == null)
          app.contentCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
        else {
          app.contentCache.metadataFeeds.clear();
        }

        if (feeds != null) {
          for (Feed feed : feeds) {
            feedMap.put(feed.getFeedId(), feed);
            // Each feed is linked to the first metadata entry with the same Guid, if any.
            for (MetadataModuleFeed metadataModuleFeed : FeedArticleListFragment.this.app.metadata.MetadataModuleFeeds) {
              if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                app.contentCache.metadataFeeds.put(feed.getFeedId(), metadataModuleFeed);
                break;
              }
            }
          }
        } else {
          feedMap.clear();
        }
        // The cache shares this fragment's map object.
        app.contentCache.feeds = feedMap;

        // page is 0 here, so every limit below equals pageSize.
        switch (displayType) {
          case Module:
          case Media:
            // Queries read from offset 0, so a refresh reloads rows the user had already paged
            // through.
            items = app.dataStore.getModuleItems(moduleId,
                    (page + 1) * pageSize, 0L);
            break;
          case Search:
            items = app.dataStore.searchItems(searchTerm,
                    (page + 1) * pageSize, 0L);
            break;
          case FeedQuery:
            items = app.contentCache.getQueryItems(module,
                    (page + 1) * pageSize, 0L);
            break;
          case Download:
            items = app.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),
                    (page + 1) * pageSize, 0L);
            break;
          case All:
            items = app.dataStore.getAllItems(pageSize * (page + 1), 0L);
            break;
          case FeedGroup:
            Gson mapper = new Gson();
            FeedGroupData feedGroupData = mapper.fromJson(module.getJsonData(), FeedGroupData.class);
            if ((feedGroupData != null) && (feedGroupData.feedIds != null) && (feedGroupData.feedIds.size() > 0)) {
              items = app.dataStore.getGroupItems(feedGroupData, (page + 1) * pageSize, 0L);
            }
            break;
          // Fetches the preview link live instead of reading the store, and saves the fetched
          // items under a feed with id -1.
          case Preview:
            Feed feed = new Feed();
            feed.setLink(previewLink);
            try {
              // try RSS, then Atom, then RDF
              FetchResult result = new RssFetcher(app).fetch(feed);
              // A successful fetch records the feed type that matched.
              if ((result != null) && (result.getStatus() == FetchResult.Status.Success)) {
                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
              }

              // The next parser is tried only when the last one returned null or failed, so the
              // first successful parser wins.
              if ((result == null) || (result.getStatus() == FetchResult.Status.Failed)) {
                result = new AtomFetcher(app).fetch(feed);
                if ((result != null) && (result.getStatus() == FetchResult.Status.Success))
                  result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
              }
              if ((result == null) || (result.getStatus() == FetchResult.Status.Failed)) {
                result = new RdfFetcher(app).fetch(feed);
                if ((result != null) && (result.getStatus() == FetchResult.Status.Success))
                  result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
              }
              // A failed, item-less or NoChange fetch returns at once with no items, skipping the
              // placeholder and header steps below, so the empty view shows.
              if (((result == null) || (result.getStatus() == FetchResult.Status.Failed)) || (result.getFeed() == null) || (result.getFeed().getFeedItems() == null))
                return null;
              if (result.getStatus() == FetchResult.Status.NoChange) {
                return null;
              }
              // The module is a new empty one, so no layout or type checks match for a preview.
              items = result.getFeed().getFeedItems();
              module = new com.appyet.data.Module();

              // The feed is built locally with the preview link and title and, if given, the first
              // preview image.
              Feed newFeed = new Feed();
              newFeed.setFeedId(-1L);
              newFeed.setLink(previewLink);
              newFeed.setTitle(previewTitle);

              if ((previewImages != null) && (previewImages.size() > 0))
                newFeed.setImageLink(previewImages.get(0));
              // Registered in the feed cache so rows can find their feed by id.
              app.contentCache.feeds.put(newFeed.getFeedId(), newFeed);

              long i = 0;
              for (FeedItem item : items) {
                item.setFeed(newFeed);
                // Items are numbered 0, 1, 2 and so on, so each passes the non-negative id checks
                // in the poll and in UpdateItemsTask.
                item.setFeedItemId(i);
                FeedArticleListFragment.this.app.syncManager.saveFeedItem(newFeed, item);
                ++i;
              }
              // Each item is saved one by one and then the list is saved as a batch.
              app.syncManager.saveFeedItems(items, false);
            }
            catch (Exception ex) {
              ErrorLogger.log(ex);
            }
            break;
          default:
            break;
        }

        // A missing query result becomes an empty list, so the steps below never see null.
        if (items == null) {
          items = new ArrayList<>();
        }

        // Counted before nulls and the header are added, so it is the real item count.
        itemCount = items.size();


          if (items != null) {
            for (int i = 0; i < items.size(); i++) {
              FeedItem fi = items.get(i);
              // Each loaded item's flag is reset to None before display.
              fi.setFlag(FeedItem.FlagEnum.None);
            }
          }

          if (!app.isProVersion) {
            // Nulls are inserted before the header, so the header is not counted in their spacing.
            insertPlaceholderRows(items, false,false);
          }
          // header row
          items.add(0, null);

        } catch (Exception ex) {
          ErrorLogger.log(ex);
        }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      try {
        if (!isAdded()) {
          return;
        }

        scheduleStopRefresh();

        // A list inside HomeTabFragment leaves the title to its parent.
        if (!(getParentFragment() instanceof HomeTabFragment)) {
          updateTitle();
        }

        // An attached adapter just gets the new rows; otherwise, as on a first load or after the
        // sort dialog dropped it, setupLayout builds one.
        if ((adapter != null)&&(recyclerView.getAdapter()!=null))
        {
          adapter.replaceItems(items);
        } else {
          // isNeedScroll is false, so the saved item id is not used here.
          setupLayout(true, items, false, false);
        }

        // A count of 1 (only the header row) or 0 (a failed preview) means the list has no items.
        if (adapter.getItemCount() <= 1) {
          emptyView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          emptyView.setVisibility(View.GONE);
          if(recyclerView.getAdapter() == null)
              recyclerView.setAdapter(adapter);
          recyclerView.setVisibility(View.VISIBLE);
        }
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
      }
      // Cleared so the next startRefresh starts a new task.
      refreshTask = null;
    }
  }

  /**
   * Re-reads the listed items from the store and copies any changes into the existing rows in
   * place, without changing row count or order.
   */
  public class UpdateItemsTask extends AsyncTaskBase<Void, Void, Void>
  {
    public List<FeedItem> items;
    public Hashtable<Long, FeedItem> itemMap;
    public boolean changed;

    public UpdateItemsTask()
    {
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      // The empty view is hidden while updating; onPostExecute decides again whether it shows.
      emptyView.setVisibility(View.GONE);

      showRefreshDelayed();
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try
      {
        // The store returns fresh copies of the adapter's current rows.
        items = FeedArticleListFragment.this.app.dataStore.refreshItems(adapter.getItems());

        itemMap = new Hashtable<>();

        // Keyed by item id, so each row can look up its fresh copy.
        for (FeedItem item : items) {
          itemMap.put(item.getFeedItemId(), item);
        }

        for (int i = 0; i < adapter.getItemCount(); ++i) {
          FeedItem currentFeedItem = adapter.getFeedItem(i);

          // Null rows and items without a non-negative id have no stored copy to compare.
          if(currentFeedItem==null ||
                  currentFeedItem.getFeedItemId()==null || currentFeedItem.getFeedItemId()<0){
              continue;
          }


          FeedItem storedItem = itemMap.get(currentFeedItem.getFeedItemId());

          if (storedItem != null) {
            // Only rows that differ from their stored copy are changed, and one change is enough
            // to trigger a refresh of the list.
            if (!storedItem.compare(currentFeedItem, FeedArticleListFragment.this.app)) {
              currentFeedItem.applyChange(storedItem);
              changed = true;
            }
          }
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      try {
        if (!isAdded()) {
          return;
        }

        scheduleStopRefresh();
        if (!(getParentFragment() instanceof HomeTabFragment)) {
          updateTitle();
        }

        if ((adapter != null) && (recyclerView.getAdapter() != null)) {
          // The whole list is notified once, and only if a row changed.
          if (changed) {
            adapter.notifyDataSetChanged();
          }
        }

        if (adapter.getItemCount() <= 1) {
          emptyView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        } else {
          emptyView.setVisibility(View.GONE);
          if(recyclerView.getAdapter() == null)
              recyclerView.setAdapter(adapter);
          recyclerView.setVisibility(View.VISIBLE);
        }

        // needAdapter is false, so a manager is built only if none is set.
        setupLayout(false, null, false, false);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
      // Cleared so the next startUpdate starts a new task.
      updateTask = null;
    }
  }

  /**
   * Flips one item's read state in memory and in the store, then rebinds its row.
   */
  public class ToggleReadTask extends AsyncTaskBase<Void, Void, Void>
  {
    public FeedItem feedItem;
    public int position;

    public ToggleReadTask(int position)
    {
      this.position = position;
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      showRefreshDelayed();
      try {
        // The item is read on the UI thread before the background step; a null row leaves the item
        // null.
        feedItem = getFeedItemAt(position);

        if (feedItem == null) return;
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try {
        // The in-memory flag is flipped first, then the store is written with the same value.
        if (feedItem.getIsRead()) {
          feedItem.setIsRead(false);
          FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, false);
        } else {
          feedItem.setIsRead(true);
          FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, true);
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      if (!isAdded())
        return;
      scheduleStopRefresh();
      // Rebinds the row and refreshes navigation counts such as unread totals.
      adapter.updateItem(feedItem);
      mainActivity.refreshNavigationState();
    }
  }

  /**
   * Flips one item's star. Starring can also mark the item unread when the unread-on-star setting
   * is on.
   */
  public class ToggleStarTask extends AsyncTaskBase<Void, Void, Void>
  {
    public FeedItem feedItem;
    public int position;

    public ToggleStarTask(int position)
    {
      this.position = position;
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      showRefreshDelayed();
      try {
        feedItem = getFeedItemAt(position);

        if (feedItem == null) return;
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try {
        // Null rows change nothing.
        if (feedItem == null) return null;

        if (feedItem.getIsStar())
        {
          feedItem.setIsStar(false);
          FeedArticleListFragment.this.app.dataStore.setItemStarred(feedItem.getFeedItemId(), false);
        } else {
          feedItem.setIsStar(true);
          FeedArticleListFragment.this.app.dataStore.setItemStarred(feedItem.getFeedItemId(), true);
          // Only starring, not unstarring, can clear the read flag.
          if (FeedArticleListFragment.this.app.settings.isUnreadOnStar()) {
            feedItem.setIsRead(false);
            FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, false);
          }
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      if (!isAdded())
        return;
      scheduleStopRefresh();
      adapter.updateItem(feedItem);
    }
  }

  /**
   * Cycles one item's played state by moving its play position and read flag together, then saves
   * the position.
   */
  public class TogglePlayedTask extends AsyncTaskBase<Void, Void, Void>
  {
    public FeedItem feedItem;
    public int position;

    public TogglePlayedTask(int position)
    {
      this.position = position;
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      showRefreshDelayed();
      try {
        feedItem = getFeedItemAt(position);

        if (feedItem == null) return;
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    public Void doInBackground(Void... params)
    {
      try {
        // A finished item, with position equal to a positive duration, is reset to 0 and marked
        // unread. For example, duration 600 and position 600 becomes position 0.
        if ((feedItem.getEnclosureCurrentPosition() != null) && (feedItem.getEnclosureDuration() != null) && (feedItem.getEnclosureDuration().intValue() > 0) && (feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())))
        {
          if (feedItem.getIsRead()) {
            feedItem.setIsRead(false);
            FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, false);
          }

          feedItem.setEnclosureCurrentPosition(0);
          FeedArticleListFragment.this.app.dataStore.setPlayPosition(feedItem.getFeedItemId(), 0);
        } else {
          // With a known non-zero duration the item jumps to its end and is marked read. For
          // example, duration 600 and position 200 becomes position 600.
          if ((feedItem.getEnclosureDuration() != null) && (feedItem.getEnclosureDuration().intValue() != 0)) {
            feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
            if (!feedItem.getIsRead()) {
              feedItem.setIsRead(true);
              FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, true);
            }
          } else if ((feedItem.getEnclosureCurrentPosition() != null) && (feedItem.getEnclosureCurrentPosition().intValue() > 0)) {
            // With no duration but a started position, such as 90, the position goes back to 0 and
            // the item is marked unread.
            feedItem.setEnclosureCurrentPosition(0);
            if (feedItem.getIsRead()) {
              feedItem.setIsRead(false);
              FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, false);
            }
          } else {
            // With neither duration nor position, position 1 marks the item as started and it is
            // marked read.
            feedItem.setEnclosureCurrentPosition(1);

            if (!feedItem.getIsRead()) {
              feedItem.setIsRead(true);
              FeedArticleListFragment.this.app.dataStore.setItemRead(feedItem, true);
            }
          }

          // All three non-finished cases store the position they just set.
          FeedArticleListFragment.this.app.dataStore.setPlayPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
        }
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      if (!isAdded())
        return;
      scheduleStopRefresh();
      adapter.updateItem(feedItem);
      mainActivity.refreshNavigationState();
    }
  }

  /**
   * Marks every item of moduleId unread and tells the data store something changed, then leaves
   * this screen by popping the back stack.
   */
  public class UnsubscribeTask extends AsyncTaskBase<Void, Void, Void>
  {
    public UnsubscribeTask()
    {
    }

    @Override
    public void onPreExecute()
    {
    }

    @Override
    public Void doInBackground(Void... params)
    {
      // Runs with moduleId as it is; the All view passes null.
      FeedArticleListFragment.this.app.dataStore.setModuleRead(moduleId, false);
      FeedArticleListFragment.this.app.dataStore.notifyChanged();
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      if (!isAdded())
        return;
      // Pops the top back stack entry of the activity's fragment manager.
      FeedArticleListFragment.this.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onProgressUpdate(Void... values)
    {
    }
  }


  /**
   * Collects the ids of every download the tracker knows, parsed from the request ids that
   * downloadItem sets from item ids.
   */
  public final List<Long> collectDownloadIds(){
    List<Long> r = new ArrayList<>();
    Map<Uri, Download> ds = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
    for(Map.Entry<Uri, Download> entry : ds.entrySet()){
      Download d = entry.getValue();
      // Entries with no download or no request are skipped.
      if(null==d || null==d.request) continue;

      // Long.valueOf parses the request id text, such as "42" becoming 42.
      r.add(Long.valueOf(d.request.id));
    }
    return r;
  }

  // Inserts null placeholder rows at a fixed interval that depends on the column layout.
  public final void insertPlaceholderRows(List<FeedItem> feedItems, boolean removeNulls, boolean isLoadNext) {

    // With removeNulls, every null goes first, including the header at index 0, so the caller must
    // add the header back afterwards.
    if (removeNulls) {
      Iterator<FeedItem> itr = feedItems.iterator();
      while (itr.hasNext()) {
          FeedItem fi = itr.next();
          if(null==fi){
              itr.remove();
          }
      }
    }
    // Note: We've already done the "if (isProVersion) return;" check before this
    // gets called.

    int tablet = 1;
    // Defaults fit a one-column phone list: one null after the first row, then one after every 10
    // rows.
    int colSpanSize = 1;
    int interval = 10;
    int leadingCount = 1;

    // Uses the same width test as setupLayout, so the null spacing matches the columns on screen.
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density  = getResources().getDisplayMetrics().density;
    float dpWidth  = outMetrics.widthPixels / density;

    if (getActivity() != null) {
      // check screen size
      if (dpWidth >= (640 + baseSpacing * 2 + 20)) {
        // A tablet doubles the base span and the leading rows.
        tablet = 2;
        colSpanSize = 2;
        leadingCount = 2;
      }
      if (dpWidth >= (960 + baseSpacing * 2 + 20)) {
        tablet = 2;
        colSpanSize = 2;
        leadingCount = 2;
      }
    }

    // Without a module the list defaults above apply.
    if (null != module) {

        // Writes the app default into an empty layout, as setupLayout does.
        if (TextUtils.isEmpty(module.getLayout())) {
          module.setLayout(this.app.settings.getDefaultLayout());
        }

          if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                  || module.getLayout().equals("TILE")) {

              // GRID on a phone is 3 columns with interval 15; on a tablet it is 6 columns with
              // interval 30.
              colSpanSize = tablet * 3;
              interval = 5 * colSpanSize;

              // TILE is 2 columns with interval 10 on a phone, and 4 columns with interval 20 on a
              // tablet.
              if (module.getLayout().equals("TILE")) {
                  colSpanSize = tablet * 2;
                  interval = 5 * colSpanSize;
                  leadingCount = colSpanSize;
              }
              // The first null then comes after one full row of the grid.
              leadingCount = colSpanSize;
          } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                  || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                  || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")
          ) {

              // Plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep the base span and interval 10; X2
              // and X3 multiply both.
              int magazineColumns = colSpanSize;
              if (module.getLayout().contains("FLAT")) {
                  if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                      magazineColumns = colSpanSize * 2;
                      interval = 5 * magazineColumns;
                  } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                      magazineColumns = colSpanSize * 3;
                      interval = 5 * magazineColumns;
                  }
              } else {
                  if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                      magazineColumns = colSpanSize * 2;
                      interval = 5 * magazineColumns;
                  } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                      magazineColumns = colSpanSize * 3;
                      interval = 5 * magazineColumns;
                  }
              }

              // The span falls back to the base value; only leadingCount keeps the magazine column
              // count.
              colSpanSize = tablet;
              leadingCount = magazineColumns;
          }
    }

      // A page from LoadMoreTask continues the spacing of the rows already shown; every other call
      // spaces the list from its start.
      if(isLoadNext && !removeNulls){

          // continue the spacing of the rows already shown
          int offset = ((adapter.getItems().size() - leadingCount -2 ) % (interval + 1));

          if(feedItems != null){
              // For example, an adapter holding a header, 50 items and 5 nulls has 56 rows, so
              // offset is (56 - 1 - 2) % 11 = 9. The first null goes at 10 - 9 = 1, leaving 10
              // items since the last null.
              int i = interval - offset;
              // Each step moves interval + 1 because the null just inserted shifts the rows that
              // follow it.
              for (;i <=feedItems.size();i++,i+=interval ){
                  feedItems.add(i, null);
              }
          }
      }else {

          // Nulls are only inserted when there is a list to insert into.
          if (feedItems != null) {
              int start = leadingCount;
              // On a phone list of 25 items, nulls go at 1, 12 and 23; the next index, 34, is past
              // the list size of 28, so the loop stops, leaving 10 items between nulls.
              for (; start <= feedItems.size(); start++, start += interval) {
                      feedItems.add(start, null);
              }
          }
      }

  }

}
