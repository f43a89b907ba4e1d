/*
 * ExoDownLoadManger builds one process-wide DownloadManager that stores downloads in a SimpleCache
 * under files/downloads, plus a DownloadTracker over it. init must run before getSingle, which
 * returns null until then.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** Holds the app's ExoPlayer DownloadManager and its tracker; created once by the application. */
public class ExoDownLoadManger {
    /**
     * Written under the class lock in init; getSingle reads it without locking.
     */
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays until it is removed.
        // SimpleCache locks its folder, so only one instance may use files/downloads in a process;
        // calling init twice creates a second cache on the same folder.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // Clears the manager's manual stop so that queued downloads continue as soon as it starts.
        downloadManager.resumeDownloads();
        // Built last, after resumeDownloads, so it seeds from the same index the manager now uses.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Creates the manager of the application. */
    public static synchronized void init(Context context) {
        // Uses the application context so the long-lived singleton holds no reference to an
        // activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
