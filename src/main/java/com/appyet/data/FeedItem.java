/*
 * FeedItem holds one article with its stored fields and the transient state a list row draws from
 * it (download progress, playing flag). compare and applyChange cover the same eight shown fields,
 * so a row can tell whether a reloaded item changed and then copy the change over. FeedManager
 * fills feed, summary, thumbnail and pubDate after a parse and then sets isPlaying. Nothing here
 * synchronizes, so each instance belongs to whichever thread edits it.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.Objects;

/** An article of a feed (a row of the FeedItem table) with the state its row shows. */
public class FeedItem {
    public enum FlagEnum {None, New}

    /** The ExoPlayer download state shown by the row; -1 none, -2 not checked yet. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    /**
     * Set by FeedManager.processFeedItems; true only when feedItemId is non-null and equals the
     * application's playingFeedItemId.
     */
    public boolean isPlaying;
    public int playState;

    /**
     * Stays null until the item is stored; a null id never counts as playing.
     */
    private Long feedItemId;
    private Feed feed;
    private String title;
    private String link;
    private String description;
    private String summary;
    private String thumbnailLink;
    /**
     * Milliseconds; FeedManager treats 0 as missing and puts the current time in its place.
     */
    private long pubDate;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Integer rather than int, so it can be null; compare treats two nulls as equal through
     * Objects.equals.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private FlagEnum flag = FlagEnum.None;

    /**
     * Returns null when the item has no enclosure link; otherwise parses the link as it stands,
     * without any checks.
     */
    public Uri getMediaUrl() {
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when nothing that the row shows differs from the other item. */
    public boolean compare(FeedItem other, Context context) {
        return Objects.equals(title, other.title) && Objects.equals(summary, other.summary)
                && Objects.equals(thumbnailLink, other.thumbnailLink) && isRead == other.isRead
                && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /** Copies what the row shows from the other item. */
    public void applyChange(FeedItem other) {
        // Copies exactly the eight fields that compare checks, so compare(other) returns true
        // right after this call. Strings and Integers are shared by reference, not copied.
        title = other.title;
        summary = other.summary;
        thumbnailLink = other.thumbnailLink;
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
