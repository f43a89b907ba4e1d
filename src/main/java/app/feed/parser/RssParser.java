/*
 * Makes the shared reader accept an rss root and read each item element.
 */
package app.feed.parser;

import android.content.Context;

/** Reads RSS 2.0 feeds. */
public class RssParser extends FeedParser {
    public RssParser(Context context) {
        super(context, "rss", "item");
    }
}
