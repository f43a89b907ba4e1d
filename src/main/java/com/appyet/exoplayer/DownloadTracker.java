/*
 * DownloadTracker keeps a map of ExoPlayer downloads keyed by request URI. The map is seeded once
 * from the download index at construction and then kept current by a DownloadManager listener.
 * getDownload first checks the manager's in-progress downloads, which carry live progress, and
 * falls back to the map. download only builds and queues a request; the map learns of it through
 * the listener.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.feed.common.Logger;

/** The downloads of the DownloadManager by media URI, kept up to date by its listener. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Keyed by URI, so two requests with different ids but the same URI share one entry and the
     * latest change wins. Every access after construction locks on the map itself.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // try-with-resources closes the cursor. On an IOException the error is logged and the map
        // keeps whatever entries were read before the failure.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        // The listener is registered after seeding, so a change reported later overwrites the
        // seeded entry for that URI.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                synchronized (downloads) {
                    downloads.put(download.request.uri, download);
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                synchronized (downloads) {
                    downloads.remove(download.request.uri);
                }
            }
        });
    }

    /** The download of the URI, with its progress when it runs; null when there is none. */
    public Download getDownload(Uri uri) {
        // This is a linear scan; a running download is found here with its current progress,
        // before the possibly older snapshot in the map.
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.uri.equals(uri)) {
                return download;
            }
        }
        synchronized (downloads) {
            return downloads.get(uri);
        }
    }

    public Map<Uri, Download> getDownloads() {
        synchronized (downloads) {
            // Returns a new HashMap so the caller can iterate without holding the lock; the
            // Download objects themselves are shared.
            return new HashMap<>(downloads);
        }
    }

    /** Starts downloading the URI under the request id, the title as its data. */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension,
                         RenderersFactory renderersFactory) {
        // A null title gives a request with null data; any other title is stored as UTF-8 bytes.
        DownloadRequest request = new DownloadRequest.Builder(id, uri)
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8)).build();
        downloadManager.addDownload(request);
    }
}
