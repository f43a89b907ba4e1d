/*
 * Builds, once per process, the shared state that screens reach through getApplicationContext.
 * onCreate loads assets/metadata.json with Gson, makes feed links absolute against ServerUrl, and
 * then creates the managers in dependency order: settings before the database, and the database
 * with the metadata imported before the feed cache and feed manager. Public fields also carry
 * runtime state such as the playing item, the play state and the ad-free flag, which screens read
 * and set directly.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.AccountManager;
import com.appyet.manager.FeedCache;
import com.appyet.manager.FeedManager;
import com.appyet.manager.ForumDb;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ScreenManager;
import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.Tracker;
import com.appyet.manager.UiSettings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The application: reads the metadata and creates the managers that the screens use. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;
    public Settings settings;
    public UiSettings uiSettings;
    public DatabaseHelper databaseHelper;
    public FeedCache feedCache;
    public FeedManager feedManager;
    public MediaManager mediaManager;
    public ForumDb forumDb;
    public AccountManager accountManager;
    public Tracker tracker;
    public ScreenManager screenManager;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean adFree;
    /**
     * Id of the item now playing, or null; MainActivity treats any non-null value as the mini
     * player being active.
     */
    public Long playingFeedItemId;
    public int playState;
    public String downloadBroadcastAction;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // A missing or unreadable metadata file stops the app at start, since none of the managers
        // can be built without it.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("assets/metadata.json cannot be read", e);
        }
        // Links are resolved before importMetadata runs, so the Feed table stores absolute links.
        for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
            feed.Link = resolveLink(feed.Link);
        }
        // Prefixed with the package name, e.g. package p gives the action p.LIST_UPDATED.
        downloadBroadcastAction = getPackageName() + ".LIST_UPDATED";
        adFree = metadata.MetadataSetting.IsAdFree;
        settings = new Settings(this, metadata);
        uiSettings = new UiSettings(metadata);
        themeManager = new ThemeManager(this, metadata.MetadataTheme);
        databaseHelper = new DatabaseHelper(this, settings);
        databaseHelper.importMetadata(metadata);
        feedCache = new FeedCache(metadata, databaseHelper);
        feedManager = new FeedManager(this);
        mediaManager = new MediaManager(this);
        forumDb = new ForumDb(this);
        accountManager = new AccountManager(this);
        tracker = new Tracker();
        screenManager = new ScreenManager();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.init(this);
    }

    /** A link relative to the metadata's ServerUrl made absolute. */
    public String resolveLink(String link) {
        try {
            // Resolution follows java.net.URL rules: a relative link such as feed.xml is joined to
            // ServerUrl's directory, and an absolute link stays as it is. A malformed ServerUrl or
            // link returns the link unchanged.
            return new URL(new URL(metadata.ServerUrl), link).toString();
        } catch (MalformedURLException e) {
            return link;
        }
    }

    /** The application starts its screens in a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 0 when no sync runs. */
    public int getSyncStatus() {
        return feedManager.getSyncStatus();
    }

    public void clearMemoryCache() {
        // Clears only Fresco's in-memory image caches; disk caches stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
