/*
 * Robolectric tests of the list adapters' shared rules: which row kind each item type gets, the
 * range notifications a new list produces, how a reused row holder is rebound, and how a file is
 * removed from the file list. Small factories build bare items of each screen's model. The Events
 * observer writes each notification as "kind start+count", so every assertion compares an exact,
 * ordered list of those strings.
 */
package app.ui.list;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.ExploreScreen;
import app.feed.ui.HomeScreen;
import app.feed.ui.ListDataProvider;

/** Row kinds by type, diff updates through the three callbacks, recycled rows, removeFile. */
@RunWith(RobolectricTestRunner.class)
public class ListAdapterRulesTest {
    /**
     * The cast holds only while the manifest's application class is ApplicationContext; every
     * adapter below is built on this instance.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * Registers itself in its constructor, so it logs only notifications sent after it was
     * created. onItemRangeMoved and onChanged are not overridden, so moves and whole-list changes
     * leave no entry at all.
     */
    private static class Events extends RecyclerView.AdapterDataObserver {
        final List<String> log = new ArrayList<String>();

        Events(RecyclerView.Adapter<?> adapter) {
            adapter.registerAdapterDataObserver(this);
        }

        /**
         * RecyclerView sends every range change to this three-argument form, with a null payload
         * when none is given, so changes with and without a payload are logged the same way.
         */
        @Override public void onItemRangeChanged(int start, int count, Object payload) { log.add("change " + start + "+" + count); }
        @Override public void onItemRangeInserted(int start, int count) { log.add("insert " + start + "+" + count); }
        @Override public void onItemRangeRemoved(int start, int count) { log.add("remove " + start + "+" + count); }
    }

    /**
     * Sets only the four fields the rules depend on; all other fields keep their defaults, so rows
     * have no image and no subtitle unless a test adds them.
     */
    private static ListDataProvider.ListItem listItem(String type, String title, Long moduleId, String badge) {
        ListDataProvider.ListItem item = new ListDataProvider.ListItem();
        item.type = type;
        item.title = title;
        item.moduleId = moduleId;
        item.badgeText = badge;
        return item;
    }

    private static ExploreScreen.ExploreItem exploreItem(String type, String title, String badge) {
        ExploreScreen.ExploreItem item = new ExploreScreen.ExploreItem();
        item.type = type;
        item.title = title;
        item.badgeText = badge;
        return item;
    }

    /**
     * A null id makes a header row. The title is built from the id, so id 2 gives "t2" and the
     * header gets "tnull".
     */
    private static HomeScreen.HomeItem homeItem(Long id, String badge) {
        HomeScreen.HomeItem item = new HomeScreen.HomeItem();
        item.id = id;
        item.isHeader = id == null;
        item.title = "t" + id;
        item.badgeText = badge;
        return item;
    }

    @Test
    public void theReservedTypesPickTheirRowKindsAndAnyOtherTypeOrNullIsAnItemRow() {
        String[] types = {"_HEADER", "_SEARCH", "_GROUP", null, "Feed"};
        List<ListDataProvider.ListItem> listItems = new ArrayList<ListDataProvider.ListItem>();
        List<ExploreScreen.ExploreItem> exploreItems = new ArrayList<ExploreScreen.ExploreItem>();
        for (String type : types) {
            listItems.add(listItem(type, "x", null, null));
            exploreItems.add(exploreItem(type, "x", null));
        }
        // Passes null for the second argument and false for both flags, so no optional behaviour
        // takes part in choosing the row kind.
        HomeListAdapter home = new HomeListAdapter(app, null, listItems, R.layout.home_list_item, false, false);
        ExploreListAdapter explore = new ExploreListAdapter(app, null, exploreItems, R.layout.home_list_item);
        for (int i = 0; i < types.length; i++) {
            int expected = new int[]{0, 3, 2, 1, 1}[i];
            assertEquals(expected, home.getItemViewType(i));
            assertEquals(expected, explore.getItemViewType(i));
        }
    }

    @Test
    public void aNewListKeepsSameRowsChangesEditedOnesAndRemovesAndInsertsTheRest() {
        // Each adapter gets the same edit to a four-row list: the header is kept, row 1's badge
        // changes, row 2 is dropped and a new row is added at the end. The updates arrive from
        // back to front: the insert at 4 comes while the old four rows still stand, then the
        // removal at old index 2, then the change at 1.
        List<String> expected = Arrays.asList("insert 4+1", "remove 2+1", "change 1+1");

        // HomeListAdapter2 takes the list directly, whereas the other adapters get a null second
        // argument. Its rows are told apart by the ids that homeItem sets.
        HomeListAdapter2 home = new HomeListAdapter2(app, new ArrayList<HomeScreen.HomeItem>(Arrays.asList(
                homeItem(null, null), homeItem(1L, "1"), homeItem(2L, null), homeItem(3L, null))), R.layout.home_list_item, false);
        Events homeLog = new Events(home);
        home.setItems(Arrays.asList(homeItem(null, null), homeItem(1L, "2"), homeItem(3L, null), homeItem(4L, null)));
        assertEquals(expected, homeLog.log);

        ExploreListAdapter explore = new ExploreListAdapter(app, null, new ArrayList<ExploreScreen.ExploreItem>(Arrays.asList(
                exploreItem("_HEADER", null, null), exploreItem("Feed", "a", null), exploreItem("Feed", "b", null),
                exploreItem("Feed", "c", null))), R.layout.home_list_item);
        Events exploreLog = new Events(explore);
        explore.setItems(Arrays.asList(exploreItem("_HEADER", null, null), exploreItem("Feed", "a", "1"),
                exploreItem("Feed", "c", null), exploreItem("Feed", "d", null)));
        assertEquals(expected, exploreLog.log);

        HomeListAdapter modules = new HomeListAdapter(app, null, new ArrayList<ListDataProvider.ListItem>(Arrays.asList(
                listItem("_HEADER", null, null, null), listItem("Feed", "a", 1L, null), listItem("Feed", "b", 2L, null),
                listItem("Feed", "c", 3L, null))), R.layout.home_list_item, false, false);
        Events moduleLog = new Events(modules);
        modules.replaceItems(Arrays.asList(listItem("_HEADER", null, null, null), listItem("Feed", "a", 1L, "1"),
                listItem("Feed", "c", 3L, null), listItem("Feed", "d", 4L, null)));
        assertEquals(expected, moduleLog.log);
        // After replaceItems, getItem reads from the new list; the last row is the inserted "d".
        assertEquals("d", modules.getItem(3).title);
    }

    @Test
    public void aRecycledRowShowsTheNewItemsSubtitleAndNoThumbnailWhenItHasNoImage() {
        // These are fixed-size lists, which works here because the test only binds their rows and
        // never adds or removes any.
        List<ListDataProvider.ListItem> listItems = Arrays.asList(listItem("Feed", "a", 1L, null), listItem("Feed", "b", 2L, null));
        List<ExploreScreen.ExploreItem> exploreItems = Arrays.asList(exploreItem("Feed", "a", null), exploreItem("Feed", "b", null));
        // Only the first row of each list has an image, and the chained assignment gives both
        // items the same list object.
        listItems.get(0).imageUrls = exploreItems.get(0).imageUrls = Arrays.asList("http://localhost/a.png");
        listItems.get(1).subtitle = "news";
        HomeListAdapter home = new HomeListAdapter(app, null, listItems, R.layout.home_list_item, false, false);
        ExploreListAdapter explore = new ExploreListAdapter(app, null, exploreItems, R.layout.home_list_item);
        // Rows are inflated under the app theme so that theme attributes in the row layout
        // resolve.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme));
        // Kind 1 is the plain item row, as the first test shows.
        HomeListAdapter.ItemViewHolder homeRow = (HomeListAdapter.ItemViewHolder) home.createViewHolder(parent, 1);
        ExploreListAdapter.ExploreItemViewHolder exploreRow = (ExploreListAdapter.ExploreItemViewHolder) explore.createViewHolder(parent, 1);
        // The same holder is bound to row 0 and then to row 1, as happens when a row is recycled.
        // The thumbnail must go back to GONE for the row without an image, so the binder has to
        // reset it rather than only set it.
        for (int position = 0; position < 2; position++) {
            home.bindViewHolder(homeRow, position);
            explore.bindViewHolder(exploreRow, position);
            int thumb = position == 0 ? View.VISIBLE : View.GONE;
            assertEquals(thumb, homeRow.thumbView.getVisibility());
            assertEquals(thumb, exploreRow.thumbView.getVisibility());
        }
        // These checks follow the last bind, so they read row 1's "news" subtitle.
        assertEquals(View.VISIBLE, homeRow.subtitleView.getVisibility());
        assertEquals("news", homeRow.subtitleView.getText().toString());
    }

    @Test
    public void removeFileDropsTheMatchingRowShiftsTheRestAndIgnoresAbsentOrNullFiles() {
        // The files need not exist on disk; removeFile finds a row by comparing File values.
        File a = new File("/d/a"), b = new File("/d/b"), c = new File("/d/c");
        FileListAdapter adapter = new FileListAdapter(app, new ArrayList<File>(Arrays.asList(a, b, c)), R.layout.file_list_item);
        Events events = new Events(adapter);
        // A file that is not in the list and a null file must both leave the list alone and send
        // no notification.
        adapter.removeFile(new File("/d/x"));
        adapter.removeFile(null);
        assertTrue(events.log.isEmpty());

        adapter.removeFile(new File("/d/b"));
        assertEquals("remove 1+1", events.log.get(0));
        // Only the start of the change range is fixed: it begins at the removed index and covers
        // the rows that moved up, however many there are.
        assertTrue(events.log.get(1).startsWith("change 1+"));
        assertEquals(2, adapter.getItemCount());
        assertEquals(c, adapter.getItem(1));
    }
}
