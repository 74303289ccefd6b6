/*
 * Checks the data store's query rules with rows stored through the Fixtures helpers: paging within
 * a feed group, the All and search queries under sort order 1 and the hide-read setting,
 * read-marking by a module's SQL, and soft deletion. Settings changed on the app take effect at
 * once in the store's queries, because the store is the app's own instance.
 */
package com.appyet.data;

import static app.Fixtures.store;
import static app.Fixtures.titles;
import static org.junit.Assert.*;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.feed.model.FeedGroupData;

/** Data rules under the lists: the All and search queries' order and hide-read, group paging, query read-marking and deletion. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreRulesTest {

    private ApplicationContext app;
    private DataStore store;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the app's shared store rather than a new one, so app.settings and
        // app.contentCache act on the same data.
        store = app.dataStore;
    }

    @Test
    public void allSearchAndGroupQueriesHonourSortOrderHideReadAndPaging() {
        // Four rows spread over feeds 1, 2 and 3; only "old" is stored as read.
        add(3, "podcast", false);
        add(1, "old", true);
        add(1, "middle", false);
        add(2, "new", false);
        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(1L, 3L);
        // The group covers feeds 1 and 3, which hold "podcast", "old" and "middle". The arguments
        // ask for a page of one row at offset one, which yields "old".
        assertEquals(Collections.singletonList("old"), titles(store.getGroupItems(group, 1, 1)));

        app.settings.setSortOrder(1);
        // Under sort order 1, the rows come back in the order they were stored.
        assertEquals(Arrays.asList("podcast", "old", "middle", "new"), titles(store.getAllItems(50, 0)));
        // The search matches titles containing "l": "old" and "middle" do, while "podcast" and
        // "new" do not.
        assertEquals(Arrays.asList("old", "middle"), titles(store.searchItems("l", 50, 0)));

        app.settings.setHideRead(true);
        // With hide-read on, the read row "old" drops out of both the All list and the search
        // results.
        assertEquals(Arrays.asList("podcast", "middle", "new"), titles(store.getAllItems(50, 0)));
        assertEquals(Collections.singletonList("middle"), titles(store.searchItems("l", 50, 0)));
    }

    @Test
    public void queryReadMarksOnlyTheSelectedItemsAndDeletedItemsLeaveTheQuery() {
        // The Fixtures helper returns the new row's id, which getFeedItem turns back into the
        // stored row; the fifth argument is what sets this row apart from the plain rows that
        // add() creates.
        FeedItem starred = store.getFeedItem(store(app, 1, "starred", false, true, null));
        FeedItem episode = add(3, "episode", false);
        FeedItem other = add(3, "other episode", false);

        // Marks as read every row selected by the first module's SQL; only "starred" changes,
        // while the episode in feed 3 stays unread.
        store.setQueryRead(app.metadata.MetadataModuleFeedSqls.get(0).Query, true);
        assertTrue(store.getFeedItem(starred.getFeedItemId()).getIsRead());
        assertFalse(store.getFeedItem(episode.getFeedItemId()).getIsRead());

        store.setItemDeleted(starred, true);
        assertTrue(app.contentCache.getQueryItems(store.getModule(3L), 50, 0).isEmpty());
        assertEquals(2, store.setItemsDeleted(Arrays.asList(null, episode, other, starred), true));
        // Inserting a row that was deleted returns -1, so deleted items do not come back.
        assertEquals(-1, store.insertFeedItem(episode));
    }

    private FeedItem add(long feedId, String title, boolean read) {
        return store.getFeedItem(store(app, feedId, title, read, false, null));
    }
}
