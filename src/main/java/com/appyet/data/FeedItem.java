/*
 * Holds one item's stored fields plus view state for its list row. The list holds two copies of
 * the same item: the shown one and a freshly stored one. compare tells whether the row is out of
 * date. applyChange then copies the changeable fields onto the shown copy, so the row keeps the
 * same object. DownloadState, PercentDownloaded, isPlaying and playState are only written from
 * outside this class.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article or episode of a feed. */
public class FeedItem {

    public enum FlagEnum { None }

    /** Download state of the enclosure as ExoPlayer's Download.state; -1 when there is none. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    /** Whether the row was last bound as the playing item, and with which play state. */
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Boxed, so an item with no known position or duration holds null rather than 0.
     */
    private Integer enclosureCurrentPosition;
    private Integer enclosureDuration;
    private FlagEnum flag = FlagEnum.None;

    /** True when the stored state of this item equals that of the shown one. */
    public boolean compare(FeedItem shown, ApplicationContext app) {
        // Play state is not stored on the item, so it is derived here. This copy counts as playing
        // only when its id is non-null and equals the app's playing id. Example: playingFeedItemId
        // 7, this id 7 and shown.isPlaying false give false, so the row is rebound as playing.
        boolean playing = feedItemId != null && feedItemId.equals(app.playingFeedItemId);
        // Only the fields applyChange copies, plus the play flag, are compared. A change only to
        // link, description, dates, images or the enclosure address still returns true.
        // Objects.equals treats two null positions or durations as equal.
        return isRead == shown.isRead && isStar == shown.isStar && isDeleted == shown.isDeleted
                && Objects.equals(enclosureCurrentPosition, shown.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, shown.enclosureDuration)
                && Objects.equals(title, shown.title)
                && playing == shown.isPlaying;
    }

    /** Copies the changeable state of the stored item onto this shown one. */
    public void applyChange(FeedItem stored) {
        // Keep this list in step with compare, except isPlaying, which is written from outside. A
        // stored field that is compared but not copied would leave compare false after every
        // apply.
        isRead = stored.isRead;
        isStar = stored.isStar;
        isDeleted = stored.isDeleted;
        enclosureCurrentPosition = stored.enclosureCurrentPosition;
        enclosureDuration = stored.enclosureDuration;
        title = stored.title;
    }

    /** The address the player and the downloads use: the enclosure. */
    public String getMediaUrl() { return enclosureLink; }

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer duration) { this.enclosureDuration = duration; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }
}
