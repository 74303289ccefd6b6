/*
 * Plain mutable holder of one feed's fields, with no logic of its own. SyncManager picks a fetcher
 * from feedType and hands the feed to it. After a successful fetch it reads feedItems from the
 * fetched copy and passes that copy to the data store's updateFeed.
 */
package com.appyet.data;

import java.util.List;

/** A feed: its address (link), format, HTTP cache validators and, after a fetch, its items. */
public class Feed {

    /**
     * SyncManager chooses the fetcher by this value: ATOM and RDF get their own fetchers, while
     * RSS and a null type both fall to the RSS fetcher.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    private String etag;
    private String lastModified;
    /**
     * Null until a fetch fills it. SyncManager iterates it without a null check, so a successful
     * fetch must set it; otherwise the loop throws, the catch logs the error, and that feed is
     * skipped.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getETag() { return etag; }
    public void setETag(String etag) { this.etag = etag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
