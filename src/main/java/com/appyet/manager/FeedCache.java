/*
 * FeedCache holds feed lists and metadata lookups shared by callers, and answers the feed queries
 * of modules that the metadata defines.
 */
package com.appyet.manager;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, with their metadata, and the FeedQuery modules' queries. */
public class FeedCache {
    public List<Feed> feedList;
    /**
     * Hashtable rejects null keys and values, so every entry put here needs a non-null id and
     * feed.
     */
    public Hashtable<Long, Feed> feeds = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    private final Metadata metadata;
    private final DatabaseHelper databaseHelper;

    public FeedCache(Metadata metadata, DatabaseHelper databaseHelper) {
        this.metadata = metadata;
        this.databaseHelper = databaseHelper;
    }

    /** Runs the query of the module's MetadataModuleFeedSql; no query, no items. */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        // The search finds the metadata modules whose Guid equals the module's guid, then the
        // first MetadataModuleFeedSql with that module's Id. The first match in list order wins,
        // and any later matches are ignored.
        for (MetadataModule metadataModule : metadata.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        return databaseHelper.getFeedItemsByMetadataQuery(sql.Query, limit, offset);
                    }
                }
            }
        }
        // A new mutable empty list is returned when no module or query matches.
        return new ArrayList<>();
    }
}
