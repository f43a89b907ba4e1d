/*
 * FeedManager queues each sync request on a single-thread executor, so syncs run one at a time in
 * the order requested. For each feed it picks a parser, updates the feed row, fills each parsed
 * item through processFeedItem, and then saves the items through processFeedItems. The running
 * counter covers queued and active syncs. A broadcast follows each sync, including one that fails.
 */
package com.appyet.manager;

import android.content.Intent;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.common.Logger;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

/**
 * Syncs the feeds on a background thread: fetches and parses them, stores the new items and then
 * broadcasts downloadBroadcastAction so that the lists reload.
 */
public class FeedManager {
    /**
     * Captures the first quoted src value of an img tag, in either case and with either kind of
     * quote; for example, <IMG alt="a" src='p.png'> gives p.png.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Summaries are cut to this many characters, with no ellipsis added.
     */
    private static final int SUMMARY_LENGTH = 200;

    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();

    public FeedManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The number of syncs queued or running. */
    public int getSyncStatus() {
        return running.get();
    }

    public void syncAll(boolean force) {
        sync(null, force);
    }

    public void syncModule(Long moduleId, boolean force) {
        sync(moduleId, force);
    }

    /** force fetches every feed whole, without asking the server whether it changed. */
    private void sync(final Long moduleId, final boolean force) {
        // Counted before queueing, so getSyncStatus already includes a sync that is still waiting;
        // the finally block undoes this count.
        running.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from any feed ends the loop, so the remaining feeds of that
                    // sync are skipped until the next sync.
                    for (Feed feed : appContext.databaseHelper.getFeeds()) {
                        if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                            syncFeed(feed, force);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    running.decrementAndGet();
                    // setPackage limits delivery to this app's own receivers.
                    appContext.sendBroadcast(new Intent(appContext.downloadBroadcastAction).setPackage(appContext.getPackageName()));
                }
            }
        });
    }

    private void syncFeed(Feed feed, boolean force) {
        if (force) {
            // Clears the etag on the feed object handed to the parser; a successful parse replaces
            // it below.
            feed.setEtag(null);
        }
        ParseResult result = null;
        // A known type tries only its own parser; an unknown type tries all three in enum order.
        Feed.FeedTypeEnum[] types = feed.getFeedType() != null ? new Feed.FeedTypeEnum[]{feed.getFeedType()} : Feed.FeedTypeEnum.values();
        for (Feed.FeedTypeEnum type : types) {
            result = type == Feed.FeedTypeEnum.RSS ? new RssParser(appContext).parse(feed)
                    : type == Feed.FeedTypeEnum.ATOM ? new AtomParser(appContext).parse(feed) : new RdfParser(appContext).parse(feed);
            // The type is recorded only on Success, so the feed row learns its type from the first
            // parser that succeeds.
            if (result.getStatus() == ParseResult.Status.Success) {
                result.getFeed().setFeedType(type);
            }
            // Any status other than Failed ends the search; the check below then drops every
            // non-Success result, so nothing is saved for it.
            if (result.getStatus() != ParseResult.Status.Failed) {
                break;
            }
        }
        if (result == null || result.getStatus() != ParseResult.Status.Success) {
            return;
        }
        Feed parsed = result.getFeed();
        // An existing title, such as one the user set, is kept; only a null title takes the parsed
        // one.
        if (feed.getTitle() == null) {
            feed.setTitle(parsed.getTitle());
        }
        feed.setFeedType(parsed.getFeedType());
        feed.setEtag(parsed.getEtag());
        // The feed row is updated before its items are inserted.
        appContext.databaseHelper.updateFeed(feed);
        for (FeedItem item : parsed.getFeedItems()) {
            processFeedItem(feed, item);
        }
        processFeedItems(parsed.getFeedItems(), true);
    }

    /** Fills what the list shows from a parsed item: its feed, summary and thumbnail. */
    public void processFeedItem(Feed feed, FeedItem item) {
        // Must run before processFeedItems saves the item, because the insert reads the feed set
        // here.
        item.setFeed(feed);
        String description = item.getDescription();
        if (description != null) {
            // A thumbnail the parser already supplied is kept; only a missing one is taken from
            // the first img in the description.
            if (item.getThumbnailLink() == null) {
                Matcher matcher = IMG_SRC.matcher(description);
                if (matcher.find()) {
                    item.setThumbnailLink(matcher.group(1));
                }
            }
            // U+FFFC, which fromHtml leaves where an image stood, becomes a space, and whitespace
            // runs collapse to one space. For example, <p>Hi</p><img src='x'>there becomes "Hi
            // there".
            String text = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString()
                    .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            item.setSummary(text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text);
        }
        // A pubDate of 0 means the parser found no date, so the current time in milliseconds is
        // used instead.
        if (item.getPubDate() == 0) {
            item.setPubDate(System.currentTimeMillis());
        }
    }

    /** Marks the playing item; with save, stores the items that their feed does not hold yet. */
    public void processFeedItems(List<FeedItem> items, boolean save) {
        for (FeedItem item : items) {
            item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
            if (save) {
                // Each item goes to insertFeedItems in its own one-element list, with the feed set
                // by processFeedItem.
                appContext.databaseHelper.insertFeedItems(item.getFeed(), Collections.singletonList(item));
            }
        }
    }
}
