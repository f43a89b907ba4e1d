/*
 * Runs each parser through Robolectric against feeds served by the stub server. It checks that a
 * parser fails on a format not its own and that parsed fields match the served files. It also
 * checks that a feed carrying the etag from an earlier parse gives NoChange, and that a missing
 * file gives Failed.
 */
package app.feed.parser;

import static com.appyet.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.AppTestSupport;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * The stub server is started before the link is resolved, so the parsers have something to
     * fetch.
     */
    static Feed feed(String link) {
        AppTestSupport.server();
        Feed feed = new Feed();
        feed.setLink(app().resolveLink(link));
        return feed;
    }

    @Test
    public void eachParserReadsOnlyItsFormatAndAnUnchangedFeedIsNoChange() {
        Feed podcast = feed("feeds/podcast.rss");
        assertEquals(ParseResult.Status.Failed, new AtomParser(app()).parse(podcast).getStatus());
        assertEquals(ParseResult.Status.Failed, new RdfParser(app()).parse(podcast).getStatus());
        ParseResult rss = new RssParser(app()).parse(podcast);
        assertEquals(ParseResult.Status.Success, rss.getStatus());
        assertEquals("The Podcast", rss.getFeed().getTitle());
        // Index 2 is the third item in feed order; its enclosure duration is compared as the
        // Integer 720.
        FeedItem episode = rss.getFeed().getFeedItems().get(2);
        assertEquals("Episode 3: Forums", episode.getTitle());
        assertEquals(Integer.valueOf(720), episode.getEnclosureDuration());
        assertEquals(app().resolveLink("media/episode.mp3?e=3"), episode.getEnclosureLink());
        assertEquals(Instant.parse("2026-12-03T08:00:00Z").toEpochMilli(), episode.getPubDate());

        // With the etag from the first parse set on the same feed, parsing the unchanged file
        // again must give NoChange rather than Success.
        podcast.setEtag(rss.getFeed().getEtag());
        assertEquals(ParseResult.Status.NoChange, new RssParser(app()).parse(podcast).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssParser(app()).parse(feed("feeds/missing.rss")).getStatus());
    }

    @Test
    public void atomAndRdfItemsGetTheirLinksDatesAndThumbnails() {
        FeedItem entry = new AtomParser(app()).parse(feed("feeds/blog.atom")).getFeed().getFeedItems().get(0);
        assertEquals(app().resolveLink("articles/blog-1"), entry.getLink());
        assertEquals(Instant.parse("2026-12-01T09:00:00Z").toEpochMilli(), entry.getPubDate());
        assertNull(entry.getEnclosureLink());

        Feed science = feed("feeds/science.rdf");
        FeedItem note = new RdfParser(app()).parse(science).getFeed().getFeedItems().get(0);
        // The date, thumbnail and summary below are checked only after processFeedItem has run on
        // the item.
        app().feedManager.processFeedItem(science, note);
        assertEquals(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), note.getPubDate());
        assertEquals(app().resolveLink("media/thumb.png"), note.getThumbnailLink());
        assertEquals("Science note: comet seen.", note.getSummary());
    }
}
