/*
 * Shared in-memory store. The feed maps and list are public and filled from outside. The one
 * method here finds a FeedQuery module's query in the configuration and runs it through the data
 * store.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The feeds as the article list last loaded them, and the items of FeedQuery modules. */
public class ContentCache {

    private final ApplicationContext app;
    /**
     * Hashtable synchronizes each single call, but iterating it while another thread writes still
     * needs outside locking.
     */
    public Map<Long, Feed> feeds = new Hashtable<>();
    public List<Feed> feedList = new ArrayList<>();
    public Map<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    public ContentCache(ApplicationContext app) {
        this.app = app;
    }

    /** The items the configuration's query of this FeedQuery module selects. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
            // The first configured query for the module wins. A module with none gets an empty
            // list rather than null, so callers can iterate without a check.
            if (feedSql.ModuleId == module.getModuleId()) {
                return app.dataStore.queryItems(feedSql.Query, limit, offset);
            }
        }
        return new ArrayList<>();
    }
}
