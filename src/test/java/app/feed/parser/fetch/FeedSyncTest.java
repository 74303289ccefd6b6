/*
 * Runs the app's fetch and sync code against the stub server, which is started before each test
 * and stopped once after the class. The UI tests drive MainActivity and read the list's adapter
 * through the view tree, waiting with Fixtures.await for background loads. The fetcher tests call
 * RssFetcher, AtomFetcher and RdfFetcher directly on feeds built from a file name. They check that
 * each fetcher parses its own format, reports Failed on another format or a missing file, and that
 * an ETag from an earlier fetch yields NoChange.
 */
package app.feed.parser.fetch;

import static app.Fixtures.await;
import static app.Fixtures.content;
import static app.Fixtures.startServer;
import static app.Fixtures.store;
import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.effortlessenglishpodcast.androidapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.list.ArticleListAdapter;
import stubs.server.StubServer;

/** Preview, pull to refresh and sync against the stub server; the fetch and sync rules. */
@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {

    /**
     * Taken fresh in setUp, since Robolectric makes a new application for each test.
     */
    private ApplicationContext app;

    @AfterClass
    public static void stopServer() {
        // Static and run once for the class, since setUp tolerates a server already running on the
        // port.
        StubServer.stop();
    }

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        startServer(app);
    }

    @Test
    public void previewTriesEachFormatAndShowsTheItemsNumberedFromZero() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The .rdf URL only parses with the RDF reader; RssFetcher fails on it, as the fetcher
        // test shows, so the preview must move past such a failure.
        activity.openPreview(app.getServerUrl() + "/feeds/digest.rdf", "Digest");
        FeedArticleListFragment list = awaitList(activity, 1);
        List<FeedItem> rows = items(list);
        assertEquals(2, rows.size());
        assertEquals("Weekly digest: spring", rows.get(0).getTitle());
        // Preview items are numbered 0, 1 by position and carry feed id -1, since nothing is
        // stored for them.
        assertEquals(Long.valueOf(0), rows.get(0).getFeedItemId());
        assertEquals(Long.valueOf(1), rows.get(1).getFeedItemId());
        assertEquals(Long.valueOf(-1), rows.get(1).getFeed().getFeedId());
        assertTrue("a preview stores nothing", app.dataStore.getAllItems(50, 0).isEmpty());
        // back from another app, the rows stay as fetched though a stored item now has id 1
        store(app, 1L, "Unread story", false, false, null);
        controller.pause().resume();
        // Waits for the resume's update task to end, so the check below sees whatever it changed.
        await(() -> list.updateTask == null);
        // rows holds the FeedItem objects read before the pause; the second one still has the
        // preview's title, not that of stored item 1.
        assertEquals("Weekly digest: summer", rows.get(1).getTitle());

        activity.openPreview(app.getServerUrl() + "/feeds/missing.xml", "Missing");
        // A fetch that fails on a missing file leaves the empty view shown.
        await(() -> visible(content(activity), R.id.empty));
    }

    @Test
    public void pullToRefreshMarksAFeedModuleReadAndSyncsOtherViews() throws Exception {
        // Stored before the activity starts, so the Feed module's first load already finds it.
        long id = store(app, 1L, "Unread story", false, false, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Feed", 1L, "news", true, true);
        FeedArticleListFragment news = awaitList(activity, 1);
        assertFalse(items(news).get(0).getIsRead());

        // onRefresh is called directly rather than through a pull gesture.
        news.onRefresh();
        await(() -> !items(news).isEmpty() && items(news).get(0).getIsRead());
        assertTrue(app.dataStore.getFeedItem(id).getIsRead());
        assertEquals("a Feed module's pull does not sync", 1, app.dataStore.getAllItems(50, 0).size());

        // A new list fragment without a module; its pull syncs, so the count becomes 11: the
        // stored item plus the 10 a sync brings, as the next test counts.
        activity.openFragment(new FeedArticleListFragment());
        FeedArticleListFragment all = awaitList(activity, 1);
        all.onRefresh();
        await(() -> items(all).size() == 11);
    }

    @Test
    public void syncStoresEveryFeedsItemsOnceAndTheOpenListShowsThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // get() blocks the test thread until the sync's future completes.
        app.syncManager.startSync(true).get();
        // The open list shows the synced items only after it reloads, so the count is awaited
        // rather than asserted.
        await(() -> content(activity) instanceof FeedArticleListFragment && items((FeedArticleListFragment) content(activity)).size() == 10);
        assertEquals(2, app.dataStore.getModuleItems(2L, 50, 0).size());

        // The same guids fetched again (no ETag, so no 304) are not stored twice, and a deleted item stays deleted.
        FeedItem first = app.dataStore.getAllItems(1, 0).get(0);
        app.dataStore.setItemDeleted(first, true);
        app.dataStore.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");
        app.syncManager.startSync(false).get();
        // The 10 synced items minus the deleted one: the refetch added no duplicates and did not
        // restore the deleted item.
        assertEquals(9, app.dataStore.getAllItems(50, 0).size());
    }

    @Test
    public void eachFetcherParsesItsOwnFormatAndFailsOnAnother() {
        String base = app.getServerUrl();
        // A feed needs only a link here; fetch returns a FetchResult carrying the status and the
        // parsed feed.
        FetchResult rss = new RssFetcher(app).fetch(feed("news.xml"));
        assertEquals(FetchResult.Status.Success, rss.getStatus());
        FeedItem news = rss.getFeed().getFeedItems().get(0);
        assertEquals("Harbour bridge reopens", news.getTitle());
        assertEquals(base + "/news/1", news.getLink());
        assertEquals(base + "/news/1", news.getGuid());
        assertEquals(new Date(1717401600000L), news.getPubDate());
        assertEquals("Stub News", rss.getFeed().getTitle());

        FeedItem episode = new RssFetcher(app).fetch(feed("podcast.xml")).getFeed().getFeedItems().get(0);
        // The enclosure's URL and type are read onto the item.
        assertEquals(base + "/feeds/episode1.mp3", episode.getMediaUrl());
        assertEquals("audio/mpeg", episode.getEnclosureType());

        FetchResult atom = new AtomFetcher(app).fetch(feed("blog.atom"));
        assertEquals(3, atom.getFeed().getFeedItems().size());
        FeedItem post = atom.getFeed().getFeedItems().get(0);
        assertEquals(base + "/blog/1", post.getLink());
        assertEquals(new Date(1717236000000L), post.getPubDate());
        assertEquals("Why reading slowly helps.", post.getDescription());

        FetchResult rdf = new RdfFetcher(app).fetch(feed("digest.rdf"));
        assertEquals(2, rdf.getFeed().getFeedItems().size());
        assertEquals(new Date(1716184800000L), rdf.getFeed().getFeedItems().get(0).getPubDate());

        // Both a wrong format and a missing file report Failed; neither throws.
        assertEquals(FetchResult.Status.Failed, new RssFetcher(app).fetch(feed("blog.atom")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RssFetcher(app).fetch(feed("digest.rdf")).getStatus());
        assertEquals(FetchResult.Status.Failed, new AtomFetcher(app).fetch(feed("news.xml")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RdfFetcher(app).fetch(feed("blog.atom")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RssFetcher(app).fetch(feed("missing.xml")).getStatus());
    }

    @Test
    public void aMatchingETagGivesNoChange() {
        Feed again = feed("news.xml");
        // The tag comes from a first fetch; sending it back gives NoChange, while a different tag
        // gets a full Success.
        again.setETag(new RssFetcher(app).fetch(feed("news.xml")).getFeed().getETag());
        assertNotNull(again.getETag());
        assertEquals(FetchResult.Status.NoChange, new RssFetcher(app).fetch(again).getStatus());
        again.setETag("\"stale\"");
        assertEquals(FetchResult.Status.Success, new RssFetcher(app).fetch(again).getStatus());
    }

    private Feed feed(String name) {
        Feed feed = new Feed();
        // Every fixture file is served under /feeds/ at the stub server's address.
        feed.setLink(app.getServerUrl() + "/feeds/" + name);
        return feed;
    }

    private static boolean visible(Fragment fragment, int id) {
        // A missing fragment or view counts as not visible, so await keeps polling while the
        // screen is being replaced.
        return fragment != null && fragment.getView() != null && fragment.getView().findViewById(id).isShown();
    }

    /** The item rows of the list (no header or placeholder rows). */
    private static List<FeedItem> items(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        // Returns empty until the list's view exists and its recycler has an ArticleListAdapter.
        RecyclerView recycler = list.getView() == null ? null : list.getView().findViewById(R.id.feeditem_recycler);
        if (recycler == null || !(recycler.getAdapter() instanceof ArticleListAdapter)) return items;
        for (FeedItem item : ((ArticleListAdapter) recycler.getAdapter()).getItems()) if (item != null) items.add(item);
        return items;
    }

    private static FeedArticleListFragment awaitList(MainActivity activity, int rows) {
        Fragment fragment = content(activity);
        // The fragment is taken once, before waiting; the cast throws if the frame holds a
        // different kind of fragment.
        await(() -> items((FeedArticleListFragment) fragment).size() >= rows);
        return (FeedArticleListFragment) fragment;
    }
}
