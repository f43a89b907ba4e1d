package app.feed.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    /** The feed read, with its items (the given feed on NoChange, null on Failed). */
    public Feed getFeed() {
        return feed;
    }
}
