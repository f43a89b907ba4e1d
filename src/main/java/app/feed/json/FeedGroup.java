package app.feed.json;

import java.util.List;

/** The json data of a FeedGroup module: the feeds it shows. */
public class FeedGroup {
    public List<Long> feedIds;
}
