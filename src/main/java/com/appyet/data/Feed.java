/*
 * Feed carries one subscribed feed's stored fields, and after a parse it also carries that feed's
 * items. FeedManager reads feedType to pick a parser. It clears etag before a forced sync and
 * stores the parsed etag after a successful one. It then hands feedItems on for summary filling
 * and saving.
 */
package com.appyet.data;

import java.util.List;

/** A subscribed feed (a row of the Feed table) and, after parsing, its items. */
public class Feed {
    /**
     * When feedType is null, FeedManager tries the parsers in this declared order, RSS, then ATOM,
     * then RDF, and keeps the first type that parses successfully.
     */
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * The etag is set to null before a forced sync and is replaced by the parsed feed's etag after
     * every successful sync.
     */
    private String etag;
    private FeedTypeEnum feedType;
    /**
     * The list is filled on the Feed that a parser returns; FeedManager takes the items from
     * there, not from the stored feed.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
