/*
 * parse fetches the feed's link with a conditional GET, and on 200 hands the body to read, which
 * pull-parses the XML with namespaces on. read checks the root's local name against the
 * subclass's, then walks every start tag. An item tag opens a new FeedItem, tags inside an open
 * item go to readElement, and the first title outside any item becomes the feed's title. Any
 * failure, from the network to the XML, ends as a Failed result with no feed.
 */
package app.feed.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link and reads it when its root element is the format's. The elements of RSS,
 * Atom and RDF items that the list shows share their local names, so one reader serves all three.
 */
public abstract class FeedParser {
    /**
     * These are tried in order: RFC 822 style, ISO 8601 with and without milliseconds, then a bare
     * date.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};
    /**
     * Elements in this namespace, such as media content or description, never become the item's
     * text.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    protected final Context context;
    private final String rootName;
    private final String itemName;

    protected FeedParser(Context context, String rootName, String itemName) {
        this.context = context;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    /** Sends the feed's ETag; an answer 304 is NoChange. */
    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (feed.getEtag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getEtag());
            }
            // A 304 returns the given feed itself as NoChange; any code other than 200 or 304 is
            // Failed.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            try (InputStream in = connection.getInputStream()) {
                Feed result = read(in);
                if (result == null) {
                    return new ParseResult(ParseResult.Status.Failed, null);
                }
                // The new ETag is null when the server sends none, and then the next request sends
                // no If-None-Match.
                result.setLink(feed.getLink());
                result.setEtag(connection.getHeaderField("ETag"));
                return new ParseResult(ParseResult.Status.Success, result);
            }
        } catch (Exception e) {
            return new ParseResult(ParseResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Feed read(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, for example encoded for content:encoded
        // and date for dc:date, which is what readElement switches on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // nextTag skips the declaration and whitespace to the root; non-whitespace text before it
        // throws and becomes Failed.
        parser.nextTag();
        if (!rootName.equals(parser.getName())) {
            return null;
        }
        Feed feed = new Feed();
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(itemName)) {
                    item = new FeedItem();
                } else if (item != null) {
                    readElement(parser, name, item);
                } else if (name.equals("title") && feed.getTitle() == null) {
                    feed.setTitle(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals(itemName) && item != null) {
                items.add(item);
                item = null;
            }
        }
        feed.setFeedItems(items);
        return feed;
    }

    private void readElement(XmlPullParser parser, String name, FeedItem item) throws Exception {
        switch (name) {
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "link":
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                // RSS puts the link in the element's text. Atom puts it in href: rel enclosure
                // gives the enclosure, a missing or alternate rel gives the item link, and any
                // other rel is ignored.
                if (href == null) {
                    item.setLink(parser.nextText().trim());
                } else if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(href);
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            case "description":
            case "summary":
            case "encoded":
            case "content":
                // A summary never replaces a description already read, while the other three names
                // overwrite one. So summary then content keeps content, and content then summary
                // also keeps content.
                if (!MEDIA_NS.equals(parser.getNamespace()) && (item.getDescription() == null || !name.equals("summary"))) {
                    item.setDescription(parser.nextText());
                }
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                Date date = parseDate(parser.nextText().trim());
                // Dates follow the same rule: updated fills only an empty date, the other names
                // overwrite it, and unreadable text changes nothing.
                if (date != null && (item.getPubDate() == 0 || !name.equals("updated"))) {
                    item.setPubDate(date.getTime());
                }
                break;
            case "enclosure":
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                break;
            case "thumbnail":
                item.setThumbnailLink(parser.getAttributeValue(null, "url"));
                break;
            case "duration":
                item.setEnclosureDuration(parseDuration(parser.nextText().trim()));
                break;
            default:
                break;
        }
    }

    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            // A fresh formatter each time shares no state between threads; with a ParsePosition,
            // parse returns null on failure instead of throwing.
            Date date = new SimpleDateFormat(format, Locale.US).parse(text, new ParsePosition(0));
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /** "HH:MM:SS", "MM:SS" or seconds, in seconds. */
    private static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            for (String part : text.split(":")) {
                // Each part multiplies the total so far by 60 before being added, so 1:02:03 gives
                // (1*60+2)*60+3 = 3723; empty text or a non-number part gives null.
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            return seconds;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
