/*
 * Makes the shared reader accept an RDF root and read each item element.
 */
package app.feed.parser;

import android.content.Context;

/** Reads RDF (RSS 1.0) feeds. */
public class RdfParser extends FeedParser {
    public RdfParser(Context context) {
        super(context, "RDF", "item");
    }
}
