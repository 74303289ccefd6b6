package com.appyet.data;

import static org.junit.Assert.*;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroupData;

/** Data rules under the lists: the All and search queries' order and hide-read, group paging, query read-marking and deletion. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreRulesTest {

    private ApplicationContext app;
    private DataStore store;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        store = app.dataStore;
    }

    @Test
    public void allSearchAndGroupQueriesHonourSortOrderHideReadAndPaging() {
        FeedItem old = add(1, "old", 1000);
        add(1, "middle", 2000);
        add(2, "new", 3000);
        add(3, "podcast", 500);
        store.setItemRead(old, true);
        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(1L, 3L);
        assertEquals(Collections.singletonList("old"), titles(store.getGroupItems(group, 1, 1)));

        app.settings.setSortOrder(1);
        assertEquals(Arrays.asList("podcast", "old", "middle", "new"), titles(store.getAllItems(50, 0)));
        assertEquals(Arrays.asList("old", "middle"), titles(store.searchItems("l", 50, 0)));

        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("podcast", "middle", "new"), titles(store.getAllItems(50, 0)));
        assertEquals(Collections.singletonList("middle"), titles(store.searchItems("l", 50, 0)));
    }

    @Test
    public void queryReadMarksOnlyTheSelectedItemsAndDeletedItemsLeaveTheQuery() {
        FeedItem starred = add(1, "starred", 1000);
        FeedItem episode = add(3, "episode", 2000);
        FeedItem other = add(3, "other episode", 3000);
        store.setItemStarred(starred.getFeedItemId(), true);

        store.setQueryRead(app.metadata.MetadataModuleFeedSqls.get(0).Query, true);
        assertTrue(store.getFeedItem(starred.getFeedItemId()).getIsRead());
        assertFalse(store.getFeedItem(episode.getFeedItemId()).getIsRead());

        store.setItemDeleted(starred, true);
        assertTrue(app.contentCache.getQueryItems(store.getModule(3L), 50, 0).isEmpty());
        assertEquals(2, store.setItemsDeleted(Arrays.asList(null, episode, other, starred), true));
        assertEquals(-1, store.insertFeedItem(episode));
    }

    private FeedItem add(long feedId, String title, long date) {
        FeedItem item = new FeedItem();
        item.setFeed(store.getFeeds().get((int) feedId - 1));
        item.setTitle(title);
        item.setLink("http://example.invalid/" + title);
        item.setDescription(title + " text");
        item.setPubDate(new Date(date));
        if (feedId == 3) item.setEnclosureLink(item.getLink() + ".mp3");
        store.insertFeedItem(item);
        return item;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }
}
