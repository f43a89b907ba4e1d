/*
 * Stores modules, their feeds and the feed items in one SQLite database at schema version 1.
 * importMetadata seeds modules and feeds without overwriting them, insertFeedItems adds items, and
 * every list query passes through queryFeedItems and select. Those hide deleted items, and read
 * ones when Settings asks, and page with LIMIT and OFFSET in the sort order chosen in Settings. A
 * module's feed ids come from moduleFeedIds: the feeds linked to it, or for a FeedGroup module the
 * ids in its JSON. Item flags change in place; rows are removed only by unsubscribeModule and
 * cleanUp.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.manager.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.json.FeedGroup;

/** The app's SQLite database: the tables Module, Feed and FeedItem. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Indexed by Settings.getSortOrder: 0 newest first, 1 oldest first, 2 title ignoring case.
     * FeedItemId breaks ties between equal dates so paging stays stable; an index outside 0 to 2
     * falls back to 0.
     */
    private static final String[] ORDER_BY = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC"};

    private final Settings settings;

    public DatabaseHelper(Context context, Settings settings) {
        // The file is app.db at version 1; onCreate runs only when the database does not exist
        // yet.
        super(context, "app.db", null, 1);
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId comes from the metadata and is not generated; together with the unique Guid it
        // makes a repeated import of the same module a no-op.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT, "
                + "Layout TEXT, JsonData TEXT)");
        // Feed ids are generated; the unique Guid lets importMetadata add each metadata feed only
        // once.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT UNIQUE, "
                + "Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, Etag TEXT)");
        // UNIQUE (FeedId, Link) is what makes insertFeedItems skip stored items, and the flag
        // defaults of 0 make new items unread, unstarred and visible.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, "
                + "Link TEXT, Description TEXT, Summary TEXT, ThumbnailLink TEXT, PubDate INTEGER, "
                + "IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, EnclosureLink TEXT, "
                + "EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, UNIQUE (FeedId, Link))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the metadata's modules and feeds that the database does not hold yet. */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            // CONFLICT_IGNORE keeps a stored row as it is, so a layout set through setModuleLayout
            // survives the import on the next start.
            db.insertWithOnConflict("Module", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            // A feed whose Guid is already stored keeps its old title and link even when the
            // metadata changed them.
            db.insertWithOnConflict("Feed", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Ordered by id; MainActivity's drawer shows modules in this order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // null when no row has this id; MainActivity.reloadModule checks for that.
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private static Module readModule(Cursor c) {
        Module module = new Module();
        // Columns are looked up by name, so any SELECT * over Module works whatever the column
        // order.
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        return module;
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                feed.setEtag(c.getString(c.getColumnIndexOrThrow("Etag")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // The stored text is the enum constant's name, as updateFeed writes it; null stays
                // null.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Stores what a sync learned of the feed: its title, type and ETag. */
    public void updateFeed(Feed feed) {
        // Only these three columns change; the feed's link, module and Guid keep their imported
        // values.
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("Etag", feed.getEtag());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Inserts the items whose link the feed does not hold yet; returns how many were new. */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        int added = 0;
        SQLiteDatabase db = getWritableDatabase();
        for (FeedItem item : items) {
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.getFeedId());
            values.put("Title", item.getTitle());
            values.put("Link", item.getLink());
            values.put("Description", item.getDescription());
            values.put("Summary", item.getSummary());
            values.put("ThumbnailLink", item.getThumbnailLink());
            values.put("PubDate", item.getPubDate());
            values.put("EnclosureLink", item.getEnclosureLink());
            values.put("EnclosureType", item.getEnclosureType());
            values.put("EnclosureDuration", item.getEnclosureDuration());
            // insertWithOnConflict returns -1 when the (FeedId, Link) pair is already stored, so
            // only new rows are counted; e.g. 10 fetched items of which 7 are stored give 3.
            if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                added++;
            }
        }
        return added;
    }

    /** Unread items of each module, by module id; a FeedGroup counts the items of its feeds. */
    public Map<Long, Integer> getUnreadCounts() {
        Map<Long, Integer> counts = new HashMap<>();
        // One COUNT query per module, and each call to moduleFeedIds for a non-FeedGroup module
        // reads the feeds again. A module without feeds gets IN (), which SQLite treats as
        // matching nothing, so its count is 0.
        for (Module module : getModules()) {
            String[] feedIds = moduleFeedIds(module);
            String sql = "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN ("
                    + placeholders(feedIds.length) + ")";
            try (Cursor c = getReadableDatabase().rawQuery(sql, feedIds)) {
                counts.put(module.getModuleId(), c.moveToFirst() ? c.getInt(0) : 0);
            }
        }
        return counts;
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // A missing module yields no feed ids and so an empty list.
        String[] feedIds = moduleFeedIds(getModule(moduleId));
        return queryFeedItems("FeedId IN (" + placeholders(feedIds.length) + ")", feedIds, limit, offset);
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup feedGroup, long limit, long offset) {
        // The group's ids are used directly, without looking up any module.
        String[] feedIds = toArgs(feedGroup.feedIds);
        return queryFeedItems("FeedId IN (" + placeholders(feedIds.length) + ")", feedIds, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 gives queryFeedItems a clause to append its AND filters to.
        return queryFeedItems("1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % for a substring match on title or description; SQLite's LIKE
        // ignores case for ASCII letters.
        String like = "%" + term + "%";
        return queryFeedItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** The items that match the WHERE clause and whose id is one of ids. */
    public List<FeedItem> getFeedItemsByQuery(String query, List<Long> ids, long limit, long offset) {
        String[] args = toArgs(ids);
        // The parentheses keep an OR inside the caller's clause from binding to the id filter
        // ANDed after it.
        return queryFeedItems("(" + query + ") AND FeedItemId IN (" + placeholders(args.length) + ")", args, limit, offset);
    }

    /** The items that match a metadata query (a WHERE clause over FeedItem). */
    public List<FeedItem> getFeedItemsByMetadataQuery(String query, long limit, long offset) {
        // The parentheses keep an OR in the query from escaping the deleted and read filters that
        // queryFeedItems appends.
        return queryFeedItems("(" + query + ")", new String[0], limit, offset);
    }

    /** The current rows of the given items, deleted ones included. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Preview items (of the feed with id -1) are not stored: their ids are list positions.
            if (item != null && item.getFeedItemId() != null && (item.getFeed() == null || item.getFeed().getFeedId() >= 0)) {
                ids.add(item.getFeedItemId());
            }
        }
        String[] args = toArgs(ids);
        // select is called directly, so deleted items, and read ones while read items are hidden,
        // still come back. The limit equals the id count so all fit on one page, ordered by id and
        // not by the sort setting.
        return select("FeedItemId IN (" + placeholders(args.length) + ")", args, "FeedItemId", args.length, 0);
    }

    private List<FeedItem> queryFeedItems(String where, String[] args, long limit, long offset) {
        // The hide-read setting is read on every query, so a change applies to the next page
        // loaded; e.g. FeedId IN (?, ?) becomes FeedId IN (?, ?) AND IsDeleted = 0 AND IsRead = 0.
        String filter = where + " AND IsDeleted = 0" + (settings.isHideRead() ? " AND IsRead = 0" : "");
        int order = settings.getSortOrder();
        return select(filter, args, ORDER_BY[order >= 0 && order < ORDER_BY.length ? order : 0], limit, offset);
    }

    private List<FeedItem> select(String where, String[] args, String orderBy, long limit, long offset) {
        // All feeds are loaded once per query into a map so each row gets its Feed object without
        // a lookup per row; an item whose feed row is gone gets null.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        // The limit and offset are bound last to match the closing LIMIT ? OFFSET ?; e.g. args {3,
        // 5} with limit 20 and offset 40 become {3, 5, 20, 40}.
        String[] allArgs = Arrays.copyOf(args, args.length + 2);
        allArgs[args.length] = String.valueOf(limit);
        allArgs[args.length + 1] = String.valueOf(offset);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE " + where + " ORDER BY " + orderBy
                + " LIMIT ? OFFSET ?", allArgs)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setSummary(c.getString(c.getColumnIndexOrThrow("Summary")));
                item.setThumbnailLink(c.getString(c.getColumnIndexOrThrow("ThumbnailLink")));
                item.setPubDate(c.getLong(c.getColumnIndexOrThrow("PubDate")));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                // The enclosure numbers go through getInteger so a missing value stays null rather
                // than turning into a number.
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                items.add(item);
            }
        }
        return items;
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // isNull is checked first because getInt alone would not tell a NULL from 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        setColumn("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setFeedItemRead(FeedItem item, boolean read) {
        setColumn("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
        // A null position stores NULL in the column.
        setColumn("EnclosureCurrentPosition", position, feedItemId);
    }

    public void setFeedItemDeleted(FeedItem item, boolean deleted) {
        setColumn("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Returns how many of the items changed. */
    public int setFeedItemsDeleted(List<FeedItem> items, boolean deleted) {
        int count = 0;
        for (FeedItem item : items) {
            if (item != null) {
                // Each update counts the rows whose id matched, whether or not the flag already
                // had that value; e.g. three existing items add 3.
                count += setColumn("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
            }
        }
        return count;
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) {
                // One update per item; null entries are skipped.
                setColumn("IsRead", 1, item.getFeedItemId());
            }
        }
    }

    public void markModuleRead(Long moduleId) {
        String[] feedIds = moduleFeedIds(getModule(moduleId));
        // Every item of the module's feeds is marked, deleted ones included; a module with no
        // feeds gives IN () and changes nothing.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedIds.length)
                + ")", feedIds);
    }

    public void markReadByQuery(String query) {
        // query is a WHERE clause over FeedItem, applied as given with no deleted-item filter.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    /** Removes the module's feeds and items; the module itself too unless keepModule. */
    public void unsubscribeModule(Long moduleId, boolean keepModule) {
        String[] args = {String.valueOf(moduleId)};
        SQLiteDatabase db = getWritableDatabase();
        // Only Feed rows, and the Module row, are removed here; their items stay until cleanUp
        // drops the items whose feed is gone.
        db.delete("Feed", "ModuleId = ?", args);
        if (!keepModule) {
            db.delete("Module", "ModuleId = ?", args);
        }
    }

    /** Drops the items whose feed is gone. */
    public void cleanUp() {
        // The subquery keeps every item whose FeedId still has a Feed row.
        getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    private int setColumn(String column, Integer value, Long feedItemId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows updated: 1 for an existing id, 0 otherwise.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** The feeds a module shows: its own, or for a FeedGroup those of its json data. */
    private String[] moduleFeedIds(Module module) {
        if (module == null) {
            return new String[0];
        }
        // A FeedGroup's own Feed rows are not used; its JsonData is parsed with Gson, and null
        // data or a missing feedIds list gives no ids.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            return toArgs(group == null || group.feedIds == null ? Collections.<Long>emptyList() : group.feedIds);
        }
        List<Long> ids = new ArrayList<>();
        // For other modules every feed is scanned and those with a matching ModuleId are kept.
        for (Feed feed : getFeeds()) {
            if (module.getModuleId().equals(feed.getModuleId())) {
                ids.add(feed.getFeedId());
            }
        }
        return toArgs(ids);
    }

    private static String[] toArgs(List<Long> ids) {
        // The ids are bound as SQL arguments, so each is turned into its decimal text.
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // A count of 3 gives ?, ?, ?, and 0 gives an empty string, so callers then build IN
            // ().
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
