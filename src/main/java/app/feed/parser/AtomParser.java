/*
 * Makes the shared reader accept a feed root and read each entry as an item.
 */
package app.feed.parser;

import android.content.Context;

/** Reads Atom feeds. */
public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
        super(context, "feed", "entry");
    }
}
