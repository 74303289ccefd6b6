/*
 * Runs data-store jobs one after another on a single background thread. It counts queued plus
 * running jobs, so isSyncing can report activity. A sync walks every stored feed and picks a
 * fetcher by feed type. It then prepares and stores the fetched items and updates the feed. A
 * failure in one feed is logged, and the next feed still runs.
 */
package com.appyet.manager;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;
import app.feed.parser.fetch.AtomFetcher;
import app.feed.parser.fetch.FeedFetcher;
import app.feed.parser.fetch.FetchResult;
import app.feed.parser.fetch.RdfFetcher;
import app.feed.parser.fetch.RssFetcher;

/**
 * Brings the feeds' new items into the data store, one job at a time on its own thread, and
 * prepares fetched items for showing.
 */
public class SyncManager {

    /**
     * Captures the src value of an img tag in either quote style, case-insensitively. Example: for
     * <IMG class=x SRC="a.png"> group 1 is a.png.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext app;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Fetches every stored feed with the fetcher of its type and stores the items whose guid is
     * new. With notify set the open screens are told when it is done.
     */
    public Future<?> startSync(boolean notify) {
        return submit(() -> {
            for (Feed feed : app.dataStore.getFeeds()) {
                try {
                    FetchResult result = fetcher(feed).fetch(feed);
                    // Any status other than Success skips the feed, so its stored record stays as
                    // it was.
                    if (result.getStatus() != FetchResult.Status.Success) continue;
                    // Items are stored before the feed is updated, so a failure while storing
                    // leaves the old feed record in place.
                    saveFeedItems(result.getFeed().getFeedItems(), true);
                    app.dataStore.updateFeed(result.getFeed());
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            if (notify) app.dataStore.notifyChanged();
        });
    }

    private FeedFetcher fetcher(Feed feed) {
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) return new AtomFetcher(app);
        if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) return new RdfFetcher(app);
        return new RssFetcher(app);
    }

    /** Marks every item of a module read (or unread), off the main thread, then tells the screens. */
    public Future<?> markModuleAsRead(Long moduleId, boolean read) {
        return submit(() -> {
            app.dataStore.setModuleRead(moduleId, read);
            app.dataStore.notifyChanged();
        });
    }

    /** True while a sync (or another job of this manager) is queued or running. */
    public boolean isSyncing() {
        return pending.get() > 0;
    }

    private Future<?> submit(Runnable job) {
        // Incremented before submission, so isSyncing is true from the moment a job is queued.
        pending.incrementAndGet();
        return executor.submit(() -> {
            try {
                job.run();
            } finally {
                // Decremented in finally, so a job that throws still lowers the count; the
                // exception itself ends up in the returned Future.
                pending.decrementAndGet();
            }
        });
    }

    /** Ties a fetched item to its feed and fills a missing image from the enclosure or the first image of its text. */
    public void saveFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // Order of choice: keep an existing image, else use an image-typed enclosure, else the
        // first img src in the description. Example: enclosure type image/jpeg wins even if the
        // text has images.
        if (TextUtils.isEmpty(item.getImageLink())) {
            if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image")) {
                item.setImageLink(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher m = IMG.matcher(item.getDescription());
                if (m.find()) item.setImageLink(m.group(1));
            }
        }
    }

    /** Prepares each item with its own feed; stores the new ones only when store is set. */
    public void saveFeedItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            saveFeedItem(item.getFeed(), item);
            if (store) app.dataStore.insertFeedItem(item);
        }
    }
}
