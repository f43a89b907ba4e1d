/*
 * Holds two enums and cannot be instantiated.
 */
package app.feed.core;

public final class Constants {
    private Constants() {
    }

    public enum DisplayType {All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media}

    public enum Screen {FeedArticleView, Forum}
}
