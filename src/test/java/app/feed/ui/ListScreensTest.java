/*
 * Drives MainActivity through Robolectric and checks each list screen reached from its bottom
 * tabs: home, explore, modules, media and downloaded files. Each test selects a tab with openTab
 * and casts the fragment that content(activity) then returns. Rows are read either from the
 * screen's adapter or from the RecyclerView's laid-out children through list and texts. The media
 * test registers FakeMediaStore under the "media" authority so the screen's queries get fixed
 * rows. Tests whose actions queue work idle the main looper before asserting.
 */
package app.feed.ui;

import static app.Fixtures.content;
import static app.Fixtures.store;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.list.HomeListAdapter2;

/** Each list screen, opened from MainActivity's tabs, shows its rows and acts on a tap. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The index is the tab position, so 1 is home, 2 explore, 3 modules, 4 media and 5 files, as
     * the casts in the tests require.
     */
    private Fragment openTab(int index) {
        ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabAt(index).select();
        return content(activity);
    }

    private RecyclerView list(Fragment screen) {
        return screen.getView().findViewById(R.id.screen_list);
    }

    /**
     * Gives one entry per attached child, or null where a child lacks textId, so header, search
     * and group rows keep their place and index i is the i-th visible row.
     */
    private List<String> texts(Fragment screen, int textId) {
        List<String> texts = new ArrayList<String>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void homeShowsEachFeedWithItsUnreadCountRefreshesAndOpensTheFeedsModule() {
        // The style is committed and loaded into app.settings before the tab opens; the
        // round-as-circle check below depends on it.
        app.getSharedPreferences("settings", 0).edit().putInt("ThumbnailStyle", 1).commit();
        app.settings.load();
        store(app, 2, "a", false, false, null);
        HomeScreen home = (HomeScreen) openTab(1);
        assertEquals(0, home.adapter.getItemViewType(0));
        assertEquals(Arrays.asList(null, "News", "Blog", "Podcast", "Digest"), texts(home, R.id.home_item_title));
        assertEquals("1", home.adapter.getItem(2).badgeText);
        HomeListAdapter2.HomeItemViewHolder row = (HomeListAdapter2.HomeItemViewHolder) list(home).findViewHolderForAdapterPosition(2);
        assertTrue(row.thumbView.getHierarchy().getRoundingParams().getRoundAsCircle());
        // The title must start at or right of the thumbnail container's right edge, so text sits
        // beside the image, not over it.
        assertTrue(row.titleView.getLeft() >= ((View) row.thumbWrap.getParent()).getRight());

        // After another stored item, onRefresh must rebuild the rows, taking the Blog badge from
        // "1" to "2".
        store(app, 2, "b", false, false, null);
        home.onRefresh();
        assertEquals("2", home.adapter.getItem(2).badgeText);

        // The tap swaps in a FeedArticleListFragment and sets the activity's current module id to
        // the ModuleId in its arguments.
        list(home).getChildAt(2).performClick();
        assertTrue(content(activity) instanceof FeedArticleListFragment);
        assertEquals(1L, content(activity).getArguments().getLong("ModuleId"));
        assertEquals(Long.valueOf(1), activity.getCurrentModuleId());
    }

    @Test
    public void exploreGroupsFeedsUnderTheirModuleAndATapOpensTheFeedsPreview() {
        ExploreScreen explore = (ExploreScreen) openTab(2);
        List<String> rows = new ArrayList<String>();
        for (ExploreScreen.ExploreItem item : explore.adapter.getItems()) {
            // Rows flatten to "type title", so structural rows show a type such as _HEADER with a
            // null title.
            rows.add(item.type + " " + item.title);
        }
        assertEquals(Arrays.asList("_HEADER null", "_SEARCH null", "_GROUP News", "Feed News", "Feed Blog", "Feed Digest",
                "_GROUP Podcast", "Feed Podcast", "_GROUP Starred", "_GROUP Picks", "_GROUP Forum"), rows);

        // Child 4 is "Feed Blog", after header, search, the News group and the News feed.
        list(explore).getChildAt(4).performClick();
        Fragment preview = content(activity);
        assertEquals("Preview", preview.getArguments().getString("DisplayType"));
        assertEquals(app.getServerUrl() + "/feeds/blog.atom", preview.getArguments().getString("PreviewLink"));
        assertEquals("Blog", preview.getArguments().getString("PreviewTitle"));
    }

    @Test
    public void modulesAreGroupedByTypeTheOpenOneSelectedAndSearchFiltersByName() {
        ListDataProvider modules = (ListDataProvider) openTab(3);
        list(modules).getChildAt(5).performClick();
        assertEquals("Media", content(activity).getArguments().getString("DisplayType"));
        activity.onBackPressed();
        modules = (ListDataProvider) content(activity);
        assertEquals("Modules", activity.getTitle().toString());
        // Only rows 3 and 5 carry a home_item_title; the other rows leave it absent.
        assertEquals(Arrays.asList(null, null, null, "News", null, "Podcast"), texts(modules, R.id.home_item_title).subList(0, 6));
        assertTrue(modules.adapter.getItem(5).selected);
        assertFalse(modules.adapter.getItem(3).selected);

        ClearableEditText search = list(modules).getChildAt(1).findViewById(R.id.search_edittext);
        // The padded, upper-case query still matches Podcast, so the filter trims and ignores
        // case.
        search.setText(" POD ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // Four rows remain, the two leading rows, Media and Podcast, against 12 with no filter.
        assertEquals(4, modules.adapter.getItemCount());
        assertEquals("Media", modules.adapter.getItem(2).title);
        assertEquals("Podcast", modules.adapter.getItem(3).title);

        // An ACTION_UP two pixels inside the right edge clears the field, and all 12 rows return
        // without a new search action.
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
        assertEquals("", search.getText().toString());
        assertEquals(12, modules.adapter.getItemCount());
    }

    public static class FakeMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Values are given in the caller's projection order, so the screen's projection must
            // list six columns in the order these rows assume.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("audio")) {
                cursor.addRow(new Object[]{7, "song.mp3", "/music/song.mp3", "audio/mpeg", 61000, 3});
            } else {
                cursor.addRow(new Object[]{8, "clip.mp4", "/movies/clip.mp4", "video/mp4", 3723000, 8});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void mediaListsAudioAndVideoUnderAHeaderEachWithNameAndDuration() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        MediaScreen media = (MediaScreen) openTab(4);
        assertEquals(4, media.adapter.getItemCount());
        assertEquals(Arrays.asList("Audio", null, "Video", null), texts(media, R.id.group_ba_title));
        assertEquals(Arrays.asList(null, "song.mp3", null, "clip.mp4"), texts(media, R.id.media_file_name));
        // 61000 ms is 1 minute 1 second, shown as "1:01"; 3723000 ms is 1 hour 2 minutes 3
        // seconds, shown as "1:02:03".
        assertEquals(Arrays.asList(null, "1:01", null, "1:02:03"), texts(media, R.id.media_folder_duration));
        // The album art URI ends with the audio row's last value, 3.
        assertEquals("content://media/external/audio/albumart/3", media.adapter.getItem(1).thumbnailUri);
    }

    @Test
    public void aFilesMenuDeleteRemovesTheFileAndItsRow() throws Exception {
        File folder = FileScreen.getDownloadFolder(app);
        folder.mkdirs();
        File first = new File(folder, "a.txt");
        new FileWriter(first).append("x").close();
        new FileWriter(new File(folder, "b.mp3")).append("yy").close();
        FileScreen files = (FileScreen) openTab(5);
        assertEquals(Arrays.asList("a.txt", "b.mp3"), texts(files, R.id.title));

        list(files).getChildAt(0).findViewById(R.id.context).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app.getString(R.string.delete), menu.getMenu().getItem(0).getTitle().toString());
        // The listener is called directly with the Delete item, as a tap would; idling lets queued
        // main-thread work finish before the file and row checks.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(1, files.adapter.getItemCount());
        assertEquals(Arrays.asList("b.mp3"), texts(files, R.id.title));
    }
}
