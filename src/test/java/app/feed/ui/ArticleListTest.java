/*
 * Drives FeedArticleListFragment through MainActivity under Robolectric. Each test stores items
 * with Fixtures.store and opens a module or the All view. It then waits until the list's adapter
 * is set and its refresh task has ended. From there it acts through menus, dialogs, gestures and
 * lifecycle calls, and checks the adapter, the rows and the data store. The activity and its
 * controller live in fields that start sets and open calls on first use, so one test can open
 * several lists in turn.
 */
package app.feed.ui;

import static app.Fixtures.await;
import static app.Fixtures.content;
import static app.Fixtures.menu;
import static app.Fixtures.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.provider.SearchSuggestionProvider;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.Fixtures;
import app.feed.content.ListEnums;
import app.feed.ui.list.ArticleListAdapter;

/** The article list's jobs from MainActivity, on items stored through the data store. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
  private ApplicationContext app;
  private ActivityController<MainActivity> controller;
  /**
   * JUnit makes a new instance per test, so these start null and open calls start on first use.
   */
  private MainActivity activity;

  @Before
  public void setUp() {
    app = (ApplicationContext) RuntimeEnvironment.getApplication();
  }

  // ---- jobs

  @Test
  public void moduleListShowsHeaderPlaceholdersAndItemsInEveryLayout() {
    // Three items go to feed 1 and one to feed 3; module 1 shows the first three, with the newest,
    // c, at row 1 after the header at row 0.
    store(1, "a", false, false);
    store(1, "b", false, false);
    store(1, "c", false, false);
    store(3, "episode", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    assertEquals(ListEnums.DisplayType.Module, list.displayType);
    assertEquals(ArticleListAdapter.TYPE_HEADER, list.adapter.getItemViewType(0));
    // Expected span counts pair with layouts by index, e.g. GRID 3, TILE 2, CARD_MAGAZINE_X2 2; an
    // unknown name (OTHER) falls back to one column.
    String[] layouts = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "OTHER"};
    int[] columns = {1, 1, 3, 3, 2, 1, 2, 3, 1, 2, 3, 1, 1};
    for (int i = 0; i < layouts.length; i++) {
      list.onLayoutChanged(layouts[i]);
      idle();
      GridLayoutManager grid = (GridLayoutManager) list.recyclerView.getLayoutManager();
      assertEquals(layouts[i], columns[i], grid.getSpanCount());
      assertEquals(layouts[i], "c", text(row(list, 1), R.id.feeditem_title));
      // The placeholder follows the first line of items. With 3 columns, rows 1 to 3 are items and
      // row 4 is the placeholder, spanning the full width.
      int placeholder = 1 + columns[i];
      assertEquals(layouts[i], ArticleListAdapter.TYPE_PLACEHOLDER, list.adapter.getItemViewType(placeholder));
      assertEquals(columns[i], grid.getSpanSizeLookup().getSpanSize(placeholder));
    }
    // View types are row layout ids. After OTHER, row 3 (after c and the placeholder) uses the
    // classic list layout.
    assertEquals(R.layout.feeditem_list_item_classic_nice, list.adapter.getItemViewType(3));

    app.isProVersion = true;
    list.startRefresh();
    // With isProVersion set, the refresh drops the placeholder: the header plus three items makes
    // 4.
    await(() -> list.adapter.getItemCount() == 4);

    // Module 2 is a Media list; it shows only feed 3's episode.
    FeedArticleListFragment media = open("Media", 2);
    assertEquals(ListEnums.DisplayType.Media, media.displayType);
    assertEquals("[episode]", titles(media).toString());
  }

  @Test
  public void scrollingToTheEndLoadsTheNextPageKeepingThePlaceholderSpacing() {
    // 60 items against a first page of 50, so scrolling to the end must load the remaining 10.
    for (int i = 0; i < 60; i++) store(1, "item" + i, false, false);
    FeedArticleListFragment list = open("Feed", 1);
    assertEquals(50, titles(list).size());
    // Choice 0 is the one-column LIST layout.
    pickLayout(0);
    list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
    await(() -> titles(list).size() == 60);
    List<FeedItem> rows = list.adapter.getItems();
    assertNull(rows.get(0));
    assertNotNull(rows.get(1));
    // run starts at -1, so the first placeholder (row 2 with one column) passes; each later
    // placeholder must follow exactly 10 items. A shorter tail after the last placeholder is not
    // checked.
    int run = -1;
    for (int i = 2; i < rows.size(); i++) {
      if (rows.get(i) != null) { run++; continue; }
      assertTrue("a run of " + run + " items before row " + i, run == -1 || run == 10);
      run = 0;
    }
  }

  @Test
  public void allViewListsEveryFeedsItems() {
    store(1, "news", false, false);
    store(3, "episode", false, false);
    // The activity's starting screen is the All view; list(null) accepts whichever list loads
    // first.
    start();
    FeedArticleListFragment list = list(null);
    assertEquals(ListEnums.DisplayType.All, list.displayType);
    // Newest first across feeds: episode was stored after news.
    assertEquals("[episode, news]", titles(list).toString());
  }

  @Test
  public void feedQueryModuleShowsTheItemsItsSqlSelects() {
    store(1, "plain", false, false);
    store(2, "starred", false, true);
    // Of the two items, from feeds 1 and 2, module 3 shows only the starred one.
    assertEquals("[starred]", titles(open("FeedQuery", 3)).toString());
  }

  @Test
  public void feedGroupModuleShowsTheItemsOfItsFeeds() {
    store(1, "news", false, false);
    store(2, "blog", false, false);
    store(3, "episode", false, false);
    // Module 4 covers feeds 1 and 3, so feed 2's blog item is left out.
    assertEquals("[episode, news]", titles(open("FeedGroup", 4)).toString());
  }

  @Test
  public void searchSubmitSavesTheQueryAndOpensASearchList() {
    store(1, "Harbour bridge", false, false);
    store(1, "Weather", false, false);
    start();
    FeedArticleListFragment all = list(null);
    // Submitting through the search view opens a new Search list; list(all) waits for a fragment
    // other than the All view.
    all.searchView.setQuery("harbour", true);
    FeedArticleListFragment search = list(all);
    assertEquals(ListEnums.DisplayType.Search, search.displayType);
    // Matching ignores case: "harbour" finds "Harbour bridge".
    assertEquals("[Harbour bridge]", titles(search).toString());
    Uri suggest = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query");
    // The saved query may land after the list opens, so the suggestion provider is polled until it
    // returns one row.
    await(() -> count(app.getContentResolver().query(suggest, null, " ?", new String[]{""}, null)) == 1);

    Cursor cursor = app.getContentResolver().query(suggest, null, " ?", new String[]{""}, null);
    // The search view gets an adapter over that cursor, so onSuggestionClick(0) has a row to read
    // its text from.
    search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
            new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
    search.onSuggestionClick(0);
    FeedArticleListFragment again = list(search);
    // The suggestion opens another search list with the term as it was typed, in lower case.
    assertEquals("harbour", again.searchTerm);
  }

  @Test
  public void searchIntentOpensTheSearchList() {
    store(1, "Harbour bridge", false, false);
    store(1, "Weather", false, false);
    // An ACTION_SEARCH intent carrying a query makes the activity open a search list on creation.
    controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weather")).setup();
    activity = controller.get();
    // Waits for the search term too, so the list read below is the search list and not another
    // list in the frame.
    await(() -> content(activity) instanceof FeedArticleListFragment && "weather".equals(((FeedArticleListFragment) content(activity)).searchTerm));
    assertEquals("[Weather]", titles(list(null)).toString());
  }

  @Test
  public void itemMenuHidesRowsByTheRulesAndTogglesStarPlayedAndRead() {
    // With an enclosure the item gets a toggle-played row; the article stored at the end has none
    // and gets no such row.
    long id = store(3, "episode", false, false, "http://localhost/e.mp3");
    FeedArticleListFragment list = open("Media", 2);
    // In the Media list the menu has no go-to-channel or resume row; the toggle-star row is
    // clicked while the rows are collected.
    List<String> rows = menu(list, 1, app.getString(R.string.toggle_star));
    assertFalse(rows.contains(app.getString(R.string.goto_channel)));
    assertFalse(rows.contains(app.getString(R.string.resume)));
    assertTrue(rows.contains(app.getString(R.string.toggle_played)));
    await(() -> app.dataStore.getFeedItem(id).getIsStar());
    menu(list, 1, app.getString(R.string.toggle_played));
    await(() -> app.dataStore.getFeedItem(id).getIsRead());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // After the played toggle and a second of looper time, the row is dimmed to half alpha like a
    // read row, and the saved playback position reads 1.
    assertEquals(0.5f, row(list, 1).getAlpha(), 0f);
    assertEquals(Integer.valueOf(1), app.dataStore.getFeedItem(id).getEnclosureCurrentPosition());
    menu(list, 1, app.getString(R.string.toggle_read));
    await(() -> !app.dataStore.getFeedItem(id).getIsRead());

    store(1, "article", false, false);
    // Passing null clicks nothing, so this only reads the rows.
    assertFalse(menu(open("Feed", 1), 1, null).contains(app.getString(R.string.toggle_played)));
  }

  @Test
  public void deletingAnItemRemovesItsRowUntilUndo() {
    long id = store(1, "a", false, false);
    store(1, "b", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    // Position 3 is a: row 0 is the header, 1 is b (newest), 2 the placeholder, 3 a.
    menu(list, 3, app.getString(R.string.delete));
    await(() -> titles(list).size() == 1);
    // Deleting only sets the item's deleted flag; the undo below clears it again.
    assertTrue(app.dataStore.getFeedItem(id).getIsDeleted());
    // The snackbar's action button is the undo.
    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    await(() -> titles(list).size() == 2);
    assertFalse(app.dataStore.getFeedItem(id).getIsDeleted());
  }

  @Test
  public void deleteAllReadAndDeleteAllSpareStarredItemsAndUndo() {
    store(1, "read", true, false);
    store(1, "unread", false, false);
    store(1, "starred", true, true);
    FeedArticleListFragment list = open("Feed", 1);
    shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
    confirmSweetAlert();
    // Of the three items, only "read" goes: "starred" is read too but is kept.
    await(() -> titles(list).size() == 2);
    assertFalse(titles(list).contains("read"));
    undo();
    await(() -> titles(list).size() == 3);

    shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
    confirmSweetAlert();
    // Delete-all keeps only the starred item.
    await(() -> titles(list).size() == 1);
    assertEquals("[starred]", titles(list).toString());
    undo();
    await(() -> titles(list).size() == 3);
  }

  @Test
  public void markAllReadAsksFirstThenMarksTheModuleRead() {
    // First, in the All view, a confirmed mark-all-read marks feed 2's blog item.
    long listed = store(2, "blog", false, false);
    start();
    list(null);
    markAllRead();
    await(() -> app.dataStore.getFeedItem(listed).getIsRead());
    long a = store(1, "a", false, false);
    long other = store(3, "episode", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
    // Nothing is marked yet, because the dialog's positive button has not been pressed.
    assertFalse(app.dataStore.getFeedItem(a).getIsRead());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Row 1 is a, the only item of feed 1.
    await(() -> list.adapter.getFeedItem(1).getIsRead());
    assertTrue(app.dataStore.getFeedItem(a).getIsRead());
    // The episode of feed 3 is outside module 1 and stays unread.
    assertFalse(app.dataStore.getFeedItem(other).getIsRead());
    // a FeedGroup module's feeds are those its JSON lists
    open("FeedGroup", 4);
    markAllRead();
    await(() -> app.dataStore.getFeedItem(other).getIsRead());
  }

  @Test
  public void hideReadAndShowReadFilterTheList() {
    store(1, "read", true, false);
    store(1, "unread", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    // Hide read reloads the list without read items; show read brings them back.
    shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
    await(() -> titles(list).size() == 1);
    assertEquals("[unread]", titles(list).toString());
    shadowOf(activity).clickMenuItem(R.id.menu_show_read);
    await(() -> titles(list).size() == 2);
  }

  @Test
  public void sortDialogReordersTheList() {
    store(1, "older", false, false);
    store(1, "newer", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    // The default order is newest first by pubDate.
    assertEquals("[newer, older]", titles(list).toString());
    shadowOf(activity).clickMenuItem(R.id.menu_sortby);
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Choice 1 of the sort dialog orders oldest first and saves sort order 1.
    choices.performItemClick(null, 1, 1);
    await(() -> titles(list).equals(List.of("older", "newer")));
    assertEquals(1, app.settings.getSortOrder());
  }

  @Test
  public void layoutPickerKeepsTheModulesChoiceAndRelaysTheList() {
    store(1, "a", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    pickLayout(2);
    // Choice 2 is GRID: it is saved on module 1, sets three columns and switches rows to the grid
    // layout.
    assertEquals("GRID", app.dataStore.getModule(1L).getLayout());
    assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
    assertEquals(R.layout.feeditem_grid_item_classic_simple, list.adapter.getItemViewType(1));
    // The picker's fragment is gone, so the dialog closed after the choice.
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment"));
    // a list without a module (the Downloads tab) offers the picker too, and keeps nothing
    FeedArticleListFragment downloads = open("Download", 0);
    pickLayout(2);
    // The Downloads list stays at one column after choosing GRID.
    assertEquals(1, ((GridLayoutManager) downloads.recyclerView.getLayoutManager()).getSpanCount());
  }

  @Test
  public void goToChannelOpensTheModuleOfTheItemsFeed() {
    store(2, "starred", false, true);
    // Module 3 lists the starred item of feed 2; going to its channel opens module 1 as a Module
    // list.
    FeedArticleListFragment query = open("FeedQuery", 3);
    menu(query, 1, app.getString(R.string.goto_channel));
    FeedArticleListFragment channel = list(query);
    assertEquals(Long.valueOf(1), channel.moduleId);
    assertEquals(ListEnums.DisplayType.Module, channel.displayType);
  }

  @Test
  public void tappingAnItemOpensItsLink() {
    store(1, "a", false, false);
    FeedArticleListFragment list = open("Feed", 1);
    row(list, 1).performClick();
    // The tap starts ACTION_VIEW on the item's link, which Fixtures.store builds from the title.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://localhost/a", opened.getDataString());
  }

  @Test
  public void scrollingUpHidesTheBarsAndScrollingDownShowsThem() {
    for (int i = 0; i < 20; i++) store(1, "item" + i, false, false);
    FeedArticleListFragment list = open("Feed", 1);
    // Kept so that assertSame below can show the adapter still holds this very object, with no
    // reload.
    FeedItem shown = list.adapter.getFeedItem(1);
    drag(list.recyclerView, 400);
    // After a 400 px scroll the list is off its top, so the layout refuses a pull.
    assertTrue("scrolled down: no pull", list.swipeRefresh.canChildScrollUp());
    drag(list.recyclerView, -400);
    await(() -> list.refreshTask == null);
    assertSame("nothing plays: no reload", shown, list.adapter.getFeedItem(1));
    // Once an item counts as playing, a drag that moves content up hides the action bar and the
    // player sheet, and dragging back shows both.
    app.playingFeedItemId = 1L;
    BottomSheetBehavior<View> panel = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
    drag(list.recyclerView, 400);
    assertFalse(activity.getSupportActionBar().isShowing());
    assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.getState());
    drag(list.recyclerView, -400);
    assertTrue(activity.getSupportActionBar().isShowing());
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, panel.getState());
  }

  @Test
  @Config(qualifiers = "w400dp-h700dp-port")
  public void rotationRelaysTheListWithTheNewColumnCountAndKeepsThePosition() {
    // 40 items on a 400x700 dp portrait screen; scrolling to position 30 puts a mid-list item at
    // the top.
    for (int i = 0; i < 40; i++) store(1, "item" + i, false, false);
    FeedArticleListFragment list = open("Feed", 1);
    list.recyclerView.scrollToPosition(30);
    idle();
    GridLayoutManager before = (GridLayoutManager) list.recyclerView.getLayoutManager();
    int top = before.findFirstCompletelyVisibleItemPosition();
    while (list.adapter.getFeedItem(top) == null) top++;
    Long shown = list.adapter.getFeedItem(top).getFeedItemId();
    assertEquals(1, before.getSpanCount());

    // The new qualifiers change both the resources and the configuration handed to the activity.
    RuntimeEnvironment.setQualifiers("w700dp-h400dp-land");
    controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
    activity = controller.get();
    // a re-created activity (one that does not handle the change itself) is not shown yet
    if (!activity.getWindow().getDecorView().isAttachedToWindow()) controller.visible();
    FeedArticleListFragment rotated = list(null);
    await(() -> rotated.recyclerView.getChildCount() > 0);
    GridLayoutManager after = (GridLayoutManager) rotated.recyclerView.getLayoutManager();
    // Landscape at 700 dp wide gives this layout 2 columns.
    assertEquals(2, after.getSpanCount());
    int first = after.findFirstVisibleItemPosition(), last = after.findLastVisibleItemPosition();
    boolean visible = false;
    // Only requires the item to be on screen somewhere, since rows re-flow into two columns.
    for (int i = first; i <= last; i++) {
      FeedItem item = rotated.adapter.getFeedItem(i);
      visible |= item != null && item.getFeedItemId().equals(shown);
    }
    assertTrue("item " + shown + " within rows " + first + ".." + last, visible);
  }

  // ---- rules

  @Test
  public void rowsShowFeedReadStarDownloadAndPlayingState() {
    store(1, "read", true, false);
    long starred = store(1, "starred", false, true);
    long episode = store(3, "episode", false, false, "http://localhost/e.mp3");
    start();
    FeedArticleListFragment list = list(null);
    // Row 1 is the episode, the newest of the three in the All view.
    FeedItem download = list.adapter.getFeedItem(1);
    assertEquals(Long.valueOf(episode), download.getFeedItemId());
    // The download state is set only on the adapter's object; bind re-renders a row from it
    // without any stored change.
    download.DownloadState = Download.STATE_DOWNLOADING;
    download.PercentDownloaded = 45f;
    app.playingFeedItemId = starred;

    View downloading = bind(list, 1);
    assertEquals(app.getString(R.string.list_downloading, 45), text(downloading, R.id.feeditem_download));
    assertEquals("Podcast", text(downloading, R.id.feeditem_feed));
    // Row 3 is the starred item: row 2 is the placeholder.
    View playing = bind(list, 3);
    assertEquals(View.VISIBLE, playing.findViewById(R.id.feeditem_star).getVisibility());
    assertEquals(app.getString(R.string.list_playing), text(playing, R.id.feeditem_download));
    assertTrue(list.adapter.getFeedItem(3).isPlaying);
    // A playing row stays fully opaque; a read row dims to 0.5 and hides its star and download
    // labels.
    assertEquals(1f, playing.getAlpha(), 0f);
    View read = bind(list, 4);
    assertEquals(0.5f, read.getAlpha(), 0f);
    assertEquals(View.GONE, read.findViewById(R.id.feeditem_star).getVisibility());
    assertEquals(View.GONE, read.findViewById(R.id.feeditem_download).getVisibility());
  }

  @Test
  public void imageLoadingAndTheRowPollPauseOnlyWhileTheListIsAway() {
    store(3, "episode", false, false, "http://localhost/e.mp3");
    FeedItem episode = open("Media", 2).adapter.getFeedItem(1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    controller.pause();
    assertTrue(Fresco.getImagePipeline().isPaused());
    // Setting the state by hand shows whether a poll ran: after resume a poll replaces it with -1,
    // as the last assert expects.
    episode.DownloadState = Download.STATE_COMPLETED;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("no poll while paused", Download.STATE_COMPLETED, episode.DownloadState);
    controller.resume();
    idle();
    assertFalse(Fresco.getImagePipeline().isPaused());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Within 2 s of resume the poll has run again.
    assertEquals(-1, episode.DownloadState);
  }

  // ---- helpers

  private long store(long feedId, String title, boolean read, boolean star) {
    return store(feedId, title, read, star, null);
  }

  private long store(long feedId, String title, boolean read, boolean star, String enclosure) {
    return Fixtures.store(app, feedId, title, read, star, enclosure);
  }

  /**
   * setup() takes MainActivity through create, start, resume and visible.
   */
  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /**
   * Takes the current list first, so list(before) waits for the fragment the module opens rather
   * than returning the one already shown.
   */
  private FeedArticleListFragment open(String type, long moduleId) {
    if (activity == null) start();
    FeedArticleListFragment before = list(null);
    activity.openModule(type, moduleId, null, true, true);
    return list(before);
  }

  /** The list shown in the content frame (another one than before) once it has loaded. */
  private FeedArticleListFragment list(Fragment before) {
    // A null refreshTask means the first load has ended; reading the list before that would give
    // stale rows.
    await(() -> content(activity) != before && content(activity) instanceof FeedArticleListFragment
            && ((FeedArticleListFragment) content(activity)).adapter != null && ((FeedArticleListFragment) content(activity)).refreshTask == null);
    return (FeedArticleListFragment) content(activity);
  }

  private static View row(FeedArticleListFragment list, int position) {
    // Throws if the row is not laid out on screen.
    return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
  }

  private static View bind(FeedArticleListFragment list, int position) {
    // Creates and binds a fresh holder outside the recycler, so the row renders even when it is
    // off screen and shows the item's current fields.
    ArticleListAdapter.RowHolder holder = list.adapter.createViewHolder(list.recyclerView, list.adapter.getItemViewType(position));
    list.adapter.bindViewHolder(holder, position);
    return holder.itemView;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private void pickLayout(int which) {
    shadowOf(activity).clickMenuItem(R.id.menu_layout);
    idle();
    // The layout picker is the dialog fragment found under this tag.
    DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
    ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, which, which);
    idle();
  }

  private void markAllRead() {
    shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private void confirmSweetAlert() {
    // The confirm button's id comes from the SweetAlert library's resources.
    ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
  }

  private void undo() {
    // The snackbar appears after the delete finishes, so its action is awaited before the click.
    await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
  }

  private void drag(RecyclerView view, int dy) {
    long now = SystemClock.uptimeMillis();
    // The down event records the start offset, scrollBy moves the list without move events, and
    // cancel reports the direction from the offset difference.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 300, 0));
    view.scrollBy(0, dy);
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 300, 0));
    idle();
  }

  private static int count(Cursor cursor) {
    // Closes the cursor after counting; a null cursor counts as 0.
    try (Cursor c = cursor) {
      return c == null ? 0 : c.getCount();
    }
  }

  private static void idle() {
    // 10 ms of looper time runs posted layout and fragment work without waiting on background
    // threads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
  }
}
